/*
 * Stores one UserSession per HTTP session under a key built from the class name; calling
 * addSession again replaces the earlier user.
 */
package com.e3.manager;

import javax.servlet.http.HttpSession;

/**
 * 已登录用户的会话: 存放在 HTTP 会话中, 随其失效
 */
public class SessionManager {
	private static final String KEY = UserSession.class.getName();

	public void addSession(HttpSession httpSession, UserSession userSession) {
		httpSession.setAttribute(KEY, userSession);
	}

	/**
	 * @return 该 HTTP 会话登录的用户, 未登录为 null
	 */
	public UserSession getSession(HttpSession httpSession) {
		return (UserSession) httpSession.getAttribute(KEY);
	}
}
