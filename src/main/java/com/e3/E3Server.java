/*
 * Creates one shared instance when the class loads, and every caller reaches its single
 * SessionManager through getInstance.
 */
package com.e3;

import com.e3.manager.SessionManager;

/**
 * Web 应用的服务单例: 持有已登录用户的会话管理器
 */
public class E3Server {
	private static final E3Server instance = new E3Server();
	private final SessionManager sessionManager = new SessionManager();

	public static E3Server getInstance() {
		return instance;
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}
}
