/*
 * Decides on each run whether a database backup and a file backup are due, by comparing the last
 * backup dates stored in ConsoleConfigure with today and the current hour. Each due backup is
 * handed to a pool as an AutoThreadTask. The constructor builds that pool into a static field, so
 * an instance must be constructed before run is called. After queuing a task, run writes today's
 * date into the matching ConsoleConfigure field and saves the configuration, so the next run
 * measures the interval from that date.
 */
package com.e3.console.manager;

import com.e3.console.ConsoleConfigure;
import com.e3.console.pubsub.ServerUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 定期备份任务启动类
 */

public class AutoTaskExcutor implements Runnable {
	/* 核心线程池数量:设置一个线程 */
	public static int CORETASKSIZE = 1;
	/* 线程池中最多能执行的线程数:5 */
	public static int MASKTASKSIZE = 5;
	/* AutoThreadPool类对象, 是最主要的线程池类 */
	private static AutoThreadPool autoThreadPool;

	@Override
	public void run() {
		boolean isRunDbBak = false;
		boolean isRunFileBak = false;
		// These default to the current time and are replaced only when the stored date parses as
		// yyyyMMdd.
		Date dbdate = new Date();
		Date filedate = new Date();
		// 当前是否启动数据备份
		if (ConsoleConfigure.dbbackupPeriod != 0) {
			// A stored date that is not exactly eight characters, including an empty one, counts
			// as no previous backup: it is reset to today and a backup is forced.
			if (ConsoleConfigure.dbbakDate.length() != 8) {
				ConsoleConfigure.dbbakDate = new SimpleDateFormat("yyyyMMdd")
						.format(new java.util.Date());
				isRunDbBak = true;
			} else {
				try {
					dbdate = new SimpleDateFormat("yyyyMMdd")
							.parse(ConsoleConfigure.dbbakDate);
				} catch (ParseException e) {
					ConsoleConfigure.dbbakDate = new SimpleDateFormat(
							"yyyyMMdd").format(new java.util.Date());
					isRunDbBak = true;
				}
			}
			// 每天备份,如果到1个0点,执行备份
			if (ConsoleConfigure.dbbackupPeriod == 1
					&& ServerUtil.calcDateDay(new Date(), dbdate) >= 1) {
				// Period 1 needs at least 1 day, 2 at least 7 and 3 at least 30 as counted by
				// calcDateDay, and the backup fires only if the current hour formats as 00. For
				// example, with period 2 a backup six days old never runs, even at midnight. At
				// seven days it runs on the first pass made between 00:00 and 00:59, and if no
				// pass falls in that hour it waits for the next midnight.
				if (new SimpleDateFormat("HH").format(new java.util.Date())
						.equals("00")) {
					isRunDbBak = true;
				}
			}
			// 每周备份
			else if (ConsoleConfigure.dbbackupPeriod == 2
					&& ServerUtil.calcDateDay(new Date(), dbdate) >= 7) {
				if (new SimpleDateFormat("HH").format(new java.util.Date())
						.equals("00")) {
					isRunDbBak = true;
				}
			}
			// 每月备份
			else if (ConsoleConfigure.dbbackupPeriod == 3
					&& ServerUtil.calcDateDay(new Date(), dbdate) >= 30) {
				if (new SimpleDateFormat("HH").format(new java.util.Date())
						.equals("00")) {
					isRunDbBak = true;
				}
			}
		}
		// Same rules as the database branch, using filebackupPeriod and filebakDate; the two are
		// checked independently, so both backups can be queued in one run.
		if (ConsoleConfigure.filebackupPeriod != 0) {
			if (ConsoleConfigure.filebakDate.length() != 8) {
				ConsoleConfigure.filebakDate = new SimpleDateFormat("yyyyMMdd")
						.format(new java.util.Date());
				isRunFileBak = true;
			} else {
				try {
					filedate = new SimpleDateFormat("yyyyMMdd")
							.parse(ConsoleConfigure.filebakDate);
				} catch (ParseException e) {
					ConsoleConfigure.filebakDate = new SimpleDateFormat(
							"yyyyMMdd").format(new java.util.Date());
					isRunFileBak = true;
				}
			}
			// 每天备份
			if (ConsoleConfigure.filebackupPeriod == 1
					&& ServerUtil.calcDateDay(new Date(), filedate) >= 1) {
				if (new SimpleDateFormat("HH").format(new java.util.Date())
						.equals("00")) {
					isRunFileBak = true;
				}
			}
			// 每周备份
			else if (ConsoleConfigure.filebackupPeriod == 2
					&& ServerUtil.calcDateDay(new Date(), filedate) >= 7) {
				if (new SimpleDateFormat("HH").format(new java.util.Date())
						.equals("00")) {
					isRunFileBak = true;
				}
			}
			// 每月备份
			else if (ConsoleConfigure.filebackupPeriod == 3
					&& ServerUtil.calcDateDay(new Date(), filedate) >= 30) {
				if (new SimpleDateFormat("HH").format(new java.util.Date())
						.equals("00")) {
					isRunFileBak = true;
				}
			}
		}

		/** 启动备份任务 **/
		if (isRunDbBak) {
			// AutoThreadTask reads dbbakDate when it executes, not when it is created, so the
			// folder name uses the date stored at that moment.
			autoThreadPool.execute(new AutoThreadTask(1));
			ConsoleConfigure.dbbakDate = new SimpleDateFormat("yyyyMMdd")
					.format(new java.util.Date());
		}
		if (isRunFileBak) {
			autoThreadPool.execute(new AutoThreadTask(2));
			ConsoleConfigure.filebakDate = new SimpleDateFormat("yyyyMMdd")
					.format(new java.util.Date());
		}
		/** Save the consoleconfigure property file **/
		try {
			// Saved on every run, even when nothing was queued, because the date fields may have
			// been reset above.
			ConsoleConfigure.getInstance().saveConf();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 构造函数---创建AutoTaskExcutor类实例,初始化autoThreadPool成员
	 */
	public AutoTaskExcutor() {
		// Core and maximum sizes are both CORETASKSIZE, so one worker thread; up to 10 tasks wait
		// in the queue, and when it is full CallerRunsPolicy runs the task on the thread calling
		// execute. Each construction replaces the static pool.
		autoThreadPool = new AutoThreadPool(CORETASKSIZE, CORETASKSIZE, 10,
				TimeUnit.MINUTES, new ArrayBlockingQueue<Runnable>(10),
				new ThreadPoolExecutor.CallerRunsPolicy());
	}
}
