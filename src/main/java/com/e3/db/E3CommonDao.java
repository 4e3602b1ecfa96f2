/*
 * Binds CommonDao's hooks to E3HibernateUtil's per-thread session and transaction, so each DAO
 * call runs on the calling thread's E3 session and closes it afterwards.
 */
package com.e3.db;

import org.hibernate.Session;

/**
 * E3 库(E3HibernateUtil)上的通用 DAO
 */
public class E3CommonDao extends CommonDao {

	protected Session getTransactSession() {
		return E3HibernateUtil.getTransactSession();
	}

	protected void commitTransaction() {
		E3HibernateUtil.commitTransaction();
	}

	protected void rollbackTransaction() {
		E3HibernateUtil.rollbackTransaction();
	}

	protected void closeSession() {
		E3HibernateUtil.closeSession();
	}
}
