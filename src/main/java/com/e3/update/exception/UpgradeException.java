/*
 * Checked exception for a failed upgrade, carrying only a message.
 */
package com.e3.update.exception;

/**
 * 升级失败
 */
public class UpgradeException extends Exception {

	private static final long serialVersionUID = 1L;

	public UpgradeException(String message) {
		super(message);
	}
}
