/*
 * Keeps the caller's Hibernate session in a protected field for subclasses; nothing here opens,
 * checks or closes it.
 */
package com.e3.db;

import org.hibernate.Session;

/**
 * DAO 的基类: 持有调用者传入的会话, 会话的打开、提交和关闭由调用者负责
 */
public class ProxyDao {
	protected Session session;

	public ProxyDao(Session session) {
		this.session = session;
	}
}
