/*
 * Turns a PrintStream into error-level log entries.
 */
package com.e3.utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.commons.logging.Log;

/**
 * 日志工具
 */
public class LogUtil {

	/**
	 * @return 写入给定日志(error 级别)的 PrintStream, 每行一条
	 */
	public static PrintStream getErrorStream(final Log log) {
		// Autoflush makes every println flush, so a printed stack trace becomes one log entry per
		// line; flushes with only blank text log nothing.
		return new PrintStream(new ByteArrayOutputStream() {
			@Override
			public synchronized void flush() {
				String text = toString().trim();
				reset();
				if (text.length() > 0) {
					log.error(text);
				}
			}
		}, true);
	}
}
