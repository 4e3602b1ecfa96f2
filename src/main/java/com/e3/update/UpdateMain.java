/*
 * Runs an upgrade from the command line. It loads the update configuration, extracts the update
 * archive into the update folder and hands that folder to UpdateProcessor. It then prints the
 * processor's result, or the failure message, to standard output.
 */
package com.e3.update;

import com.e3.update.processor.UpdateProcessor;
import com.e3.update.pubsub.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 自动升级程序入口，由 bin/upgrade.bat 在 home/bin 下启动：解压 update/e3update.zip 到 update 目录并安装其中的补丁包
 */
public class UpdateMain {
	private static Log log = LogFactory.getLog(UpdateMain.class);

	public static void main(String[] args) {
		String message;
		try {
			UpdateConfigure.getInstance().init();
			File updateFolder = new File(UpdateConfigure.updateFolderPath);
			unzip(new File(UpdateConfigure.updateFilePath), updateFolder);
			message = new UpdateProcessor(updateFolder).getResult();
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			// An exception without a message makes this print null.
			message = e.getMessage();
		}
		System.out.println(message);
	}

	static void unzip(File zip, File folder) throws IOException {
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		try {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				File file = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Creates the parent folders because an archive may list files without separate
				// directory entries.
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					// Copies only the current entry, because the zip stream reports end of data at
					// the entry boundary; out is closed before the next getNextEntry.
					IOUtils.copy(in, out);
				} finally {
					out.close();
				}
			}
		} finally {
			in.close();
		}
	}
}
