/*
 * Checked exception for SMS send or receive failures, with an optional cause.
 */
package com.sms.model;

/**
 * 短信发送/接收异常
 */
public class SmsException extends Exception {
	private static final long serialVersionUID = 1L;

	public SmsException(String message) {
		super(message);
	}

	public SmsException(String message, Throwable cause) {
		super(message, cause);
	}
}
