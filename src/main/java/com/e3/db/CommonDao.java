/*
 * Template for simple Hibernate CRUD in which subclasses supply the session and transaction hooks
 * of one database. save, update and delete each run through inTransaction, which commits, rolls
 * back on a runtime failure and always closes the session. The ForTranscation variants leave
 * commit and close entirely to the caller.
 */
package com.e3.db;

import org.hibernate.Session;

/**
 * 通用的对象存取: 无会话参数的方法各自在一个事务里完成, ForTranscation 方法用调用者的会话和事务
 */
public abstract class CommonDao {

	/**
	 * @return 本 DAO 所用库的当前线程会话, 并已开始事务
	 */
	protected abstract Session getTransactSession();

	protected abstract void commitTransaction();

	protected abstract void rollbackTransaction();

	protected abstract void closeSession();

	public void saveObject(Object obj) {
		inTransaction(session -> session.save(obj));
	}

	public void saveOrUpdateObject(Object obj) {
		inTransaction(session -> session.saveOrUpdate(obj));
	}

	public void updateObject(Object obj) {
		inTransaction(session -> session.update(obj));
	}

	/**
	 * @return 该类该 id 的对象, 没有为 null
	 */
	public Object getObjectById(Class<?> clazz, java.io.Serializable id) {
		// Reads through the transactional session but never commits. closeSession() ends the
		// session, and in E3HibernateUtil that rolls back the still-open transaction.
		try {
			return getTransactSession().get(clazz, id);
		} finally {
			closeSession();
		}
	}

	public void deleteObject(Class<?> clazz, java.io.Serializable id) {
		inTransaction(session -> {
			// Loads the object before deleting, so an unknown id is a silent no-op rather than an
			// error.
			Object obj = session.get(clazz, id);
			if (obj != null) {
				session.delete(obj);
			}
		});
	}

	/**
	 * 在本线程会话的一个事务里做 work 并提交; 出错时回滚并抛出; 最后关闭会话
	 */
	private void inTransaction(java.util.function.Consumer<Session> work) {
		try {
			work.accept(getTransactSession());
			commitTransaction();
		} catch (RuntimeException e) {
			rollbackTransaction();
			throw e;
		} finally {
			closeSession();
		}
	}

	public void saveObjectForTranscation(Object obj, Session session) {
		// No commit or close here: the object is written when the caller's transaction commits.
		session.save(obj);
	}

	public void updateObjectForTranscation(Object obj, Session session) {
		session.update(obj);
	}
}
