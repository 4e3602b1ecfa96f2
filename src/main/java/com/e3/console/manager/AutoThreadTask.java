/*
 * Performs one backup copy when the pool runs it: type 1 copies sourceDbPath into a folder named
 * DB plus dbbakDate under descDbPath, and any other type copies sourceFilePath into FILE plus
 * filebakDate under descFilePath.
 */
package com.e3.console.manager;

import com.e3.console.ConsoleConfigure;
import com.e3.console.pubsub.CopyThread2;

import java.io.Serializable;

/**
 * 自动备份线程任务,implements Runnable
 */
class AutoThreadTask implements Runnable, Serializable {

	private static final long serialVersionUID = -611771111201762449L;
	private final int bakType;

	/**
	 * 构造函数---创建自动备份线程任务
	 * 
	 * @param type
	 *            备份类型,当type为1时为自动数据备份,否则为自动文件备份
	 */
	public AutoThreadTask(int type) {
		this.bakType = type;
	}

	/**
	 * 执行具体自动备份任务
	 * 
	 * @see java.lang.Runnable#run()
	 **/
	@Override
	public void run() {
		try {
			// Paths and dates are read from ConsoleConfigure here at run time, so changes made
			// after construction take effect.
			if (bakType == 1) {
				CopyThread2 ct2 = new CopyThread2(
						ConsoleConfigure.sourceDbPath,
						ConsoleConfigure.descDbPath + "/DB"
								+ ConsoleConfigure.dbbakDate);
				ct2.start();
			} else {
				CopyThread2 ct2 = new CopyThread2(
						ConsoleConfigure.sourceFilePath,
						ConsoleConfigure.descFilePath + "/FILE"
								+ ConsoleConfigure.filebakDate);
				ct2.start();
			}
		} catch (Exception e) {
			// Failures while creating or starting the copy are printed and not rethrown, so the
			// pool thread continues.
			e.printStackTrace();
		}
	}

}
