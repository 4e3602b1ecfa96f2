/*
 * Hands start and stop requests to one background thread, so the Swing thread never blocks on
 * them.
 */
package com.e3.console.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 在后台线程中依次执行服务的启动和停止，界面线程不等待
 */
public class ServerManager {
	private static ServerManager serverManager;

	/**
	 * A single thread runs the queued requests strictly in order. A stop clicked during a start
	 * runs only after that start finishes.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	private ServerManager() {
	}

	public static synchronized ServerManager getInstance() {
		if (serverManager == null) {
			serverManager = new ServerManager();
		}
		return serverManager;
	}

	public void start() {
		worker.execute(() -> ServerStarter.getInstance().start());
	}

	public void stop() {
		worker.execute(() -> ServerStarter.getInstance().stop());
	}
}
