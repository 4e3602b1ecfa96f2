/*
 * Holds one T6 account-set record: account id, year and server, all as strings.
 */
package com.e3.orm.e3;

import java.io.Serializable;

/**
 * T6 帐套 (T6_PARAM), 控制台初始化 T6 时写入
 */
public class T6Param implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fid;
	private String acctId;
	/**
	 * The year is a String, so it is stored and compared as text rather than as a number, and no
	 * range is enforced.
	 */
	private String acctYear;
	private String acctServer;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getAcctId() {
		return acctId;
	}

	public void setAcctId(String acctId) {
		this.acctId = acctId;
	}

	public String getAcctYear() {
		return acctYear;
	}

	public void setAcctYear(String acctYear) {
		this.acctYear = acctYear;
	}

	public String getAcctServer() {
		return acctServer;
	}

	public void setAcctServer(String acctServer) {
		this.acctServer = acctServer;
	}
}
