/*
 * Converts text to and from Base64 over its UTF-8 bytes, passing null through.
 */
package com.e3.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 编码工具: 控制台以 Base64 (UTF-8) 存储短信平台账号信息
 */
public class EncodeUtil {

	/**
	 * @return 字符串的 Base64 编码, null 返回 null
	 */
	public static String encodeBase64(String text) {
		if (text == null) {
			return null;
		}
		// The basic encoder adds no line breaks, so "ab" becomes "YWI=".
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * @return Base64 解码后的字符串, null 返回 null
	 */
	public static String decodeBase64(String text) {
		if (text == null) {
			return null;
		}
		// The MIME decoder skips line breaks and other characters outside the alphabet, so wrapped
		// stored values still decode.
		return new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8);
	}
}
