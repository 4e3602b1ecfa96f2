/*
 * Fetches the patch download address from the update server and streams the file to disk. Size,
 * byte count and a finished flag sit in static volatile fields, which a progress display can poll
 * while download runs. Call initParam before download, because download only adds to the byte
 * count and never clears it or the finished flag.
 */
package com.e3.update.processor;

import com.e3.update.UpateConstants;
import com.e3.update.UpdateConfigure;
import com.e3.update.pubsub.LogUtil;
import com.e3.update.service.ServerUpdate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 补丁包下载，进度保存在静态字段中供进度条读取
 */
public class DownloadProcessor {
	private static Log log = LogFactory.getLog(DownloadProcessor.class);

	/**
	 * Content length in bytes, or -1 when the server sends none.
	 */
	private static volatile long fileSize;

	private static volatile long downProgress;

	private static volatile boolean downloadEnd;

	/**
	 * 向升级服务器(serverextra.xml 的 downAddr)取补丁包下载地址，失败时返回 failed
	 */
	public static String getDownURL() {
		try {
			return ServerUpdate.request(UpdateConfigure.downAddr,
					UpdateConfigure.version, UpdateConfigure.copyright);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			// Any failure, including a non-200 answer inside ServerUpdate.request, collapses into
			// the fail status, with the stack trace sent to the error log.
			return UpateConstants.FAIL_STATUS;
		}
	}

	/**
	 * 下载前清零进度
	 */
	public static void initParam() {
		fileSize = 0;
		downProgress = 0;
		downloadEnd = false;
	}

	/**
	 * 把 url 的文件下载到 path，服务器应答不是 200 时抛出 IOException
	 * 
	 * @return UpateConstants.DOWN_STATUS_*
	 */
	public static String download(String url, String path) throws Exception {
		// Blank input returns a status without opening any connection.
		if (StringUtils.isBlank(url) || StringUtils.isBlank(path)) {
			return UpateConstants.DOWN_STATUS_INPUTERROR;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// 调用方(升级进度条)不看返回值，只以异常判断下载失败
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("下载失败，服务器应答：" + conn.getResponseCode());
			}
			fileSize = conn.getContentLengthLong();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(new File(path));
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					// Adding the count actually read, not the buffer size, keeps the total exact
					// when a read returns fewer bytes.
					downProgress += n;
				}
			} finally {
				out.close();
				in.close();
			}
			// A known length must match the bytes received, so 998 of 1000 bytes returns the
			// failed status and leaves downloadEnd false; with length -1 the check is skipped.
			if (fileSize >= 0 && downProgress != fileSize) {
				return UpateConstants.DOWN_STATUS_FAILED;
			}
			downloadEnd = true;
			return UpateConstants.DOWN_STATUS_SUCCESS;
		} finally {
			conn.disconnect();
		}
	}

	public static long getFileSize() {
		return fileSize;
	}

	public static long getDownProgress() {
		return downProgress;
	}

	public static boolean isDownloadEnd() {
		return downloadEnd;
	}
}
