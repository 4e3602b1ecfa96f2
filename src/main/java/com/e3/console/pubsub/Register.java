/*
 * Plain holder for the details a user enters when registering. Every field starts as null, and
 * nothing here checks or validates the values. The T6 online request reads only cdKey and
 * machineCode from it.
 */
package com.e3.console.pubsub;

/**
 * 注册信息
 */
public class Register {
	/**
	 * Sent as the cdKey parameter by T6ServerRegister.onlineRegister.
	 */
	private String cdKey;
	/**
	 * Sent as the machineCode parameter; compare ServerUtility.getMachineNo, which computes the
	 * local code.
	 */
	private String machineCode;
	private String companyName;
	private String msgAddress;
	private String industry;
	private String nature;
	private String scope;
	private String linkPerson;
	private String phone;
	private String fax;
	private String email;

	public String getCdKey() {
		return cdKey;
	}

	public void setCdKey(String cdKey) {
		this.cdKey = cdKey;
	}

	public String getMachineCode() {
		return machineCode;
	}

	public void setMachineCode(String machineCode) {
		this.machineCode = machineCode;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getMsgAddress() {
		return msgAddress;
	}

	public void setMsgAddress(String msgAddress) {
		this.msgAddress = msgAddress;
	}

	public String getIndustry() {
		return industry;
	}

	public void setIndustry(String industry) {
		this.industry = industry;
	}

	public String getNature() {
		return nature;
	}

	public void setNature(String nature) {
		this.nature = nature;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getLinkPerson() {
		return linkPerson;
	}

	public void setLinkPerson(String linkPerson) {
		this.linkPerson = linkPerson;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
