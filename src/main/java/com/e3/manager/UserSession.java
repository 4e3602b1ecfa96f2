/*
 * Holds the id and account of a logged-in user as an immutable, Serializable value whose two
 * fields are set only by the constructor.
 */
package com.e3.manager;

import java.io.Serializable;

/**
 * 已登录用户
 */
public class UserSession implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String userId;
	private final String account;

	public UserSession(String userId, String account) {
		this.userId = userId;
		this.account = account;
	}

	public String getUserId() {
		return userId;
	}

	public String getAccount() {
		return account;
	}
}
