/*
 * Per-thread Hibernate session and transaction for the E3 database. The SessionFactory is built
 * lazily once under the class lock. getSession reuses the thread's open session, and
 * getTransactSession starts a transaction only when none is active. Commit and rollback clear the
 * thread's transaction slot, and closeSession clears both slots, rolling back anything left open.
 * A thread keeps its session until closeSession runs.
 */
package com.e3.db;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;

/**
 * E3 库的 Hibernate 会话工具: 每个线程一个会话(及其事务)。SessionFactory 由
 * WEB-INF/config/e3mysqldb.config.xml 建立(见 getConfigFile)。
 */
public class E3HibernateUtil {
	private static final Log log = LogFactory.getLog(E3HibernateUtil.class);
	private static final String CONFIG = "e3mysqldb.config.xml";
	/**
	 * Two ThreadLocals kept in step: the transaction in the second always belongs to the session
	 * in the first.
	 */
	private static final ThreadLocal<Session> sessions = new ThreadLocal<Session>();
	private static final ThreadLocal<Transaction> transactions = new ThreadLocal<Transaction>();
	private static SessionFactory sessionFactory;

	/**
	 * Synchronized so concurrent first callers build only one factory. If the build throws, the
	 * field stays null and the next call tries again.
	 */
	private static synchronized SessionFactory getSessionFactory() {
		if (sessionFactory == null) {
			File config = getConfigFile(CONFIG);
			log.info("E3 hibernate config: " + config);
			sessionFactory = new Configuration().configure(config).buildSessionFactory();
		}
		return sessionFactory;
	}

	/**
	 * @return 配置文件 name: 在 E3 home(系统属性 e3home 或 smsbasehome)的 tomcat/webapps/ROOT/WEB-INF/config 下,
	 *         没有 home 时在本类所在 WEB-INF/classes 旁的 config 下
	 */
	public static File getConfigFile(String name) {
		// e3home takes precedence; smsbasehome is read only when e3home is unset.
		String home = System.getProperty("e3home", System.getProperty("smsbasehome"));
		if (home != null) {
			return new File(home, "tomcat/webapps/ROOT/WEB-INF/config/" + name);
		}
		try {
			// Fallback uses this class's code-source location, for example …/WEB-INF/classes,
			// whose parent plus "config/" gives …/WEB-INF/config/name.
			File classes = new File(E3HibernateUtil.class.getProtectionDomain().getCodeSource()
					.getLocation().toURI());
			return new File(classes.getParentFile(), "config/" + name);
		} catch (Exception e) {
			throw new IllegalStateException("cannot locate " + name, e);
		}
	}

	/**
	 * @return 当前线程的会话, 没有则打开一个
	 */
	public static Session getSession() {
		Session session = sessions.get();
		// A session that was closed but left in the slot is replaced by a newly opened one.
		if (session == null || !session.isOpen()) {
			session = getSessionFactory().openSession();
			sessions.set(session);
		}
		return session;
	}

	/**
	 * @return 当前线程的会话, 并在其上开始事务(已有进行中的事务时沿用)
	 */
	public static Session getTransactSession() {
		Session session = getSession();
		Transaction tx = transactions.get();
		// A committed or rolled-back transaction is inactive, so the next call begins a new one on
		// the same session.
		if (tx == null || !tx.isActive()) {
			transactions.set(session.beginTransaction());
		}
		return session;
	}

	/**
	 * 在当前线程的会话上开始事务(已有进行中的事务时沿用)
	 */
	public static void beginTransaction() {
		getTransactSession();
	}

	public static void commitTransaction() {
		Transaction tx = transactions.get();
		// With no transaction or an inactive one this does nothing, but the slot is still cleared.
		if (tx != null && tx.isActive()) {
			tx.commit();
		}
		// 提交失败时事务留在线程上, 由 rollbackTransaction/closeSession 回滚
		transactions.remove();
	}

	public static void rollbackTransaction() {
		Transaction tx = transactions.get();
		// The slot is cleared before rolling back, so a failing rollback leaves nothing stale. Its
		// error is logged, not thrown.
		transactions.remove();
		try {
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
		} catch (Exception e) {
			e.printStackTrace(com.e3.utils.LogUtil.getErrorStream(log));
		}
	}

	/**
	 * 关闭当前线程的会话; 未提交的事务随之回滚
	 */
	public static void closeSession() {
		Session session = sessions.get();
		// Removed before closing so the next getSession opens a fresh session even if close()
		// throws.
		sessions.remove();
		if (transactions.get() != null) {
			rollbackTransaction();
		}
		if (session != null && session.isOpen()) {
			session.close();
		}
	}
}
