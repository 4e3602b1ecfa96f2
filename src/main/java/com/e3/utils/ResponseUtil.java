/*
 * Writes a text body to an HTTP response as UTF-8 HTML, with fixed bodies for success and failure.
 */
package com.e3.utils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 把文本(JSON)或成功/失败状态写回页面; 写后关闭输出, 一次请求只回第一次写的内容
 */
public class ResponseUtil {
	private static final Log log = LogFactory.getLog(ResponseUtil.class);

	public static void write(HttpServletResponse response, String data) {
		try {
			response.setContentType("text/html;charset=UTF-8");
			PrintWriter out = response.getWriter();
			// A null body writes nothing rather than the text null; write failures are logged, not
			// thrown.
			out.write(data == null ? "" : data);
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
	}

	public static void writeSuccess(HttpServletResponse response) {
		write(response, "{success:true}");
	}

	public static void writeFailed(HttpServletResponse response) {
		write(response, "{success:false}");
	}
}
