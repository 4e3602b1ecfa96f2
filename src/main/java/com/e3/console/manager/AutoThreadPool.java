/*
 * Gives the periodic backup tasks their own ThreadPoolExecutor type, with every pool setting
 * supplied by the caller.
 */
package com.e3.console.manager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 定期备份任务的线程池
 */
public class AutoThreadPool extends ThreadPoolExecutor {

	public AutoThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue,
			RejectedExecutionHandler handler) {
		// Passes everything through unchanged, so queue, sizes and rejection policy behave exactly
		// like a plain ThreadPoolExecutor.
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
	}
}
