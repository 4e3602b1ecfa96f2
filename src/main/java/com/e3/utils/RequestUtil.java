/*
 * Looks up the logged-in user's id through the server session manager, keyed by the servlet
 * request's session.
 */
package com.e3.utils;

import com.e3.E3Server;
import com.e3.manager.UserSession;

import javax.servlet.http.HttpServletRequest;

/**
 * 请求工具
 */
public class RequestUtil {

	/**
	 * @return 当前登录用户的 id, 未登录为 null
	 */
	public static String getUserId(HttpServletRequest request) {
		UserSession userSession = E3Server.getInstance().getSessionManager()
				.getSession(request.getSession());
		return userSession == null ? null : userSession.getUserId();
	}
}
