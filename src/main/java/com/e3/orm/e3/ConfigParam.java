/*
 * One configuration entry: an id, a type string and a value string.
 */
package com.e3.orm.e3;

import java.io.Serializable;

/**
 * 系统配置参数 (config_param)
 */
public class ConfigParam implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fid;
	private String fType;
	private String fValue;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	/**
	 * The lowercase f after get keeps the introspected property name as fType; getFType would
	 * yield FType instead.
	 */
	public String getfType() {
		return fType;
	}

	public void setfType(String fType) {
		this.fType = fType;
	}

	public String getfValue() {
		return fValue;
	}

	public void setfValue(String fValue) {
		this.fValue = fValue;
	}
}
