/*
 * Plain bean holding one person's profile, phone numbers, unit link and login account as strings;
 * there is no validation or conversion, and every field is null until set.
 */
package com.e3.console.pubsub;

/**
 * 人员
 */
public class User {
	private String fId;
	private String fName;
	/**
	 * Kept as a string in whatever format the caller supplies; nothing here parses or checks it.
	 */
	private String birthDay;
	private String ethnic;
	private String userno;
	private String mobilePhone;
	private String officePhone;
	private String sex;
	private String pinyin;
	private String extraInfo;
	/**
	 * Links the person to an organisation unit by id only; nothing here checks that such a unit
	 * exists.
	 */
	private String unitID;
	private String account;
	/**
	 * Stored and returned exactly as set; this class neither encodes nor masks it, so whatever
	 * form the caller puts in is what other code reads back.
	 */
	private String passwd;

	public String getfId() {
		return fId;
	}

	public void setfId(String fId) {
		this.fId = fId;
	}

	public String getfName() {
		return fName;
	}

	public void setfName(String fName) {
		this.fName = fName;
	}

	public String getBirthDay() {
		return birthDay;
	}

	public void setBirthDay(String birthDay) {
		this.birthDay = birthDay;
	}

	public String getEthnic() {
		return ethnic;
	}

	public void setEthnic(String ethnic) {
		this.ethnic = ethnic;
	}

	public String getUserno() {
		return userno;
	}

	public void setUserno(String userno) {
		this.userno = userno;
	}

	public String getMobilePhone() {
		return mobilePhone;
	}

	public void setMobilePhone(String mobilePhone) {
		this.mobilePhone = mobilePhone;
	}

	public String getOfficePhone() {
		return officePhone;
	}

	public void setOfficePhone(String officePhone) {
		this.officePhone = officePhone;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getPinyin() {
		return pinyin;
	}

	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}

	public String getUnitID() {
		return unitID;
	}

	public void setUnitID(String unitID) {
		this.unitID = unitID;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}
}
