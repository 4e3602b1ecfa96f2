/*
 * Both public methods differ only in the ismanager flag. add() inserts one row through the
 * thread's transactional session, commits it, and always closes the session.
 */
package com.e3.manager;

import com.e3.db.E3HibernateUtil;
import com.e3.utils.LogUtil;
import com.e3.utils.RequestUtil;

import java.util.Date;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.SQLQuery;

/**
 * 操作日志 (OPERATE_LOG): 谁、何时、做了什么、是否成功。写日志失败只记入错误日志, 不影响操作本身。
 */
public class OperateLogManager {
	private static final Log log = LogFactory.getLog(OperateLogManager.class);

	/**
	 * 记录一般操作
	 */
	public static void addOperation(HttpServletRequest request, String text, boolean success,
			int code) {
		add(request, text, success, code, false);
	}

	/**
	 * 记录管理操作
	 */
	public static void addManagerOperation(HttpServletRequest request, String text,
			boolean success, int code) {
		add(request, text, success, code, true);
	}

	private static void add(HttpServletRequest request, String text, boolean success, int code,
			boolean manager) {
		try {
			// getTransactSession joins any transaction already active on this thread. The commit
			// below then also commits the caller's pending work, and the final closeSession closes
			// the caller's session.
			SQLQuery query = E3HibernateUtil.getTransactSession().createSQLQuery(
					"insert into OPERATE_LOG (fid,userid,content,success,code,ismanager,ip,opdate)"
							+ " values (?,?,?,?,?,?,?,?)");
			// A random UUID is used as the row id, so no sequence or key lookup is needed.
			query.setString(0, UUID.randomUUID().toString());
			query.setString(1, RequestUtil.getUserId(request));
			query.setString(2, text);
			query.setBoolean(3, success);
			query.setInteger(4, code);
			query.setBoolean(5, manager);
			// Stores the address the servlet container reports for the client.
			query.setString(6, request.getRemoteAddr());
			query.setTimestamp(7, new Date());
			query.executeUpdate();
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			// Any failure is rolled back and logged but not rethrown, so callers never see an
			// exception from logging.
			E3HibernateUtil.rollbackTransaction();
			e.printStackTrace(LogUtil.getErrorStream(log));
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
}
