/*
 * Copies single files and empties folders recursively.
 */
package com.e3.update.pubsub;

import java.io.File;
import java.io.IOException;

/**
 * 文件工具
 */
public class FileUtils {

	/**
	 * 复制文件，目标文件已存在时覆盖
	 */
	public static void copyFile(String source, String target) throws IOException {
		org.apache.commons.io.FileUtils.copyFile(new File(source), new File(target));
	}

	/**
	 * 删除目录下的所有文件和子目录，目录本身保留
	 */
	public static void delAllFile(String path) {
		File[] files = new File(path).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// Emptying a subfolder first lets the delete below remove it, since File.delete
				// removes only empty directories; a missing path returns at once.
				delAllFile(file.getPath());
			}
			file.delete();
		}
	}
}
