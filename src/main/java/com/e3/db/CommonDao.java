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
		try {
			getTransactSession().save(obj);
			commitTransaction();
		} catch (RuntimeException e) {
			rollbackTransaction();
			throw e;
		} finally {
			closeSession();
		}
	}

	public void saveOrUpdateObject(Object obj) {
		try {
			getTransactSession().saveOrUpdate(obj);
			commitTransaction();
		} catch (RuntimeException e) {
			rollbackTransaction();
			throw e;
		} finally {
			closeSession();
		}
	}

	public void updateObject(Object obj) {
		try {
			getTransactSession().update(obj);
			commitTransaction();
		} catch (RuntimeException e) {
			rollbackTransaction();
			throw e;
		} finally {
			closeSession();
		}
	}

	/**
	 * @return 该类该 id 的对象, 没有为 null
	 */
	public Object getObjectById(Class<?> clazz, java.io.Serializable id) {
		try {
			return getTransactSession().get(clazz, id);
		} finally {
			closeSession();
		}
	}

	public void deleteObject(Class<?> clazz, java.io.Serializable id) {
		try {
			Session session = getTransactSession();
			Object obj = session.get(clazz, id);
			if (obj != null) {
				session.delete(obj);
			}
			commitTransaction();
		} catch (RuntimeException e) {
			rollbackTransaction();
			throw e;
		} finally {
			closeSession();
		}
	}

	public void saveObjectForTranscation(Object obj, Session session) {
		session.save(obj);
	}

	public void updateObjectForTranscation(Object obj, Session session) {
		session.update(obj);
	}
}
