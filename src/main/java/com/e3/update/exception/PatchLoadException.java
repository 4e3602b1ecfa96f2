/*
 * Checked exception raised when a patch package cannot be loaded, optionally keeping the
 * underlying cause.
 */
package com.e3.update.exception;

/**
 * 补丁包加载失败
 */
public class PatchLoadException extends Exception {

	private static final long serialVersionUID = 1L;

	public PatchLoadException(String message) {
		super(message);
	}

	public PatchLoadException(String message, Throwable cause) {
		super(message, cause);
	}
}
