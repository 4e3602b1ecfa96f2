/*
 * Copies a whole directory tree on its own thread, so starting the backup does not block the
 * caller.
 */
package com.e3.console.pubsub;

import com.e3.utils.LogUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 备份复制线程：在自己的线程中把源目录整棵复制到目标目录
 */
public class CopyThread2 extends Thread {
	private static Log log = LogFactory.getLog(CopyThread2.class);

	private final String sourcePath;

	private final String descPath;

	public CopyThread2(String sourcePath, String descPath) {
		this.sourcePath = sourcePath;
		this.descPath = descPath;
	}

	@Override
	public void run() {
		try {
			// copyDirectory creates the destination if needed and overwrites files with the same
			// name. Files that exist only in the destination are kept.
			FileUtils.copyDirectory(new File(sourcePath), new File(descPath));
			log.info("备份完成：" + sourcePath + " -> " + descPath);
		} catch (IOException e) {
			// Errors are only logged; the thread ends normally and whoever started it is not told.
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
	}
}
