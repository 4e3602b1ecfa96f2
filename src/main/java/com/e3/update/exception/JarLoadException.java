/*
 * Checked exception raised when a jar the upgrade needs cannot be loaded, with or without a cause.
 */
package com.e3.update.exception;

/**
 * 升级所需jar包加载失败
 */
public class JarLoadException extends Exception {

	private static final long serialVersionUID = 1L;

	public JarLoadException(String message) {
		super(message);
	}

	public JarLoadException(String message, Throwable cause) {
		super(message, cause);
	}
}
