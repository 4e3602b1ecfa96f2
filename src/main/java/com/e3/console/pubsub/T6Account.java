/*
 * Plain holder pairing a T6 account-set id with its year; nothing is validated, and the year reads
 * 0 until it is set.
 */
package com.e3.console.pubsub;

/**
 * 用友T6账套（账套号、年度）
 */
public class T6Account {
	private String acct_Id;
	private int acct_Year;

	public String getAcct_Id() {
		return acct_Id;
	}

	public void setAcct_Id(String acct_Id) {
		this.acct_Id = acct_Id;
	}

	public int getAcct_Year() {
		return acct_Year;
	}

	public void setAcct_Year(int acct_Year) {
		this.acct_Year = acct_Year;
	}
}
