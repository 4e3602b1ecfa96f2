/*
 * Servlet that resolves filePath against the home directory and streams the file only when its
 * canonical path lies inside uploads; anything else gets 404.
 */
package com.e3.manager;

import com.e3.config.ServerConfig;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 显示图片(/servlet/ShowPic?filePath=uploads/...): 发送 E3 home 中 uploads 下的文件(如高级表单的图片), 其他路径回 404
 */
public class ShowPic extends HttpServlet {
	private static final long serialVersionUID = 1L;

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		File uploads = new File(ServerConfig.HOMEPATH, "uploads");
		// trimToEmpty turns a missing parameter into the home directory itself, which is not a
		// file, so the request gets 404.
		File file = new File(ServerConfig.HOMEPATH, StringUtils.trimToEmpty(request.getParameter("filePath")));
		// Canonical paths resolve ".." and symbolic links, and the appended separator stops a
		// sibling such as "uploads2" from matching. For example, filePath=uploads/../x.xml
		// resolves outside uploads and gets 404.
		if (!file.isFile() || !file.getCanonicalPath().startsWith(uploads.getCanonicalPath() + File.separator)) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// The content type is guessed from the file extension only.
		response.setContentType(URLConnection.guessContentTypeFromName(file.getName()));
		FileUtils.copyFile(file, response.getOutputStream());
	}
}
