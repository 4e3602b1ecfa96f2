/*
 * One text message record: content, target phone numbers, a return value from sending, and flags
 * and metadata about pushing, receiving and sending.
 */
package com.e3.orm.e3;

import java.io.Serializable;
import java.util.Date;

/**
 * 短信 (sms_base)
 */
public class SmsBase implements Serializable {
	private static final long serialVersionUID = 1L;
	private String fid;
	private String content;
	/**
	 * These flags, like messageType, relativeId, sendDate, senderid and url, have setters but no
	 * getters. Code that reads this object through accessors sees only fid, content, phoneNumbers
	 * and returnValue.
	 */
	private Boolean isPush;
	private Boolean isReceive;
	private Boolean isSend;
	private String messageType;
	/**
	 * Kept as one string; any splitting into separate numbers happens outside this class.
	 */
	private String phoneNumbers;
	private String relativeId;
	/**
	 * Free text stored exactly as received.
	 */
	private String returnValue;
	private Date sendDate;
	private String senderid;
	private String url;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setIsPush(Boolean isPush) {
		this.isPush = isPush;
	}

	public void setIsReceive(Boolean isReceive) {
		this.isReceive = isReceive;
	}

	public void setIsSend(Boolean isSend) {
		this.isSend = isSend;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getPhoneNumbers() {
		return phoneNumbers;
	}

	public void setPhoneNumbers(String phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
	}

	public void setRelativeId(String relativeId) {
		this.relativeId = relativeId;
	}

	public String getReturnValue() {
		return returnValue;
	}

	public void setReturnValue(String returnValue) {
		this.returnValue = returnValue;
	}

	public void setSendDate(Date sendDate) {
		this.sendDate = sendDate;
	}

	public void setSenderid(String senderid) {
		this.senderid = senderid;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
