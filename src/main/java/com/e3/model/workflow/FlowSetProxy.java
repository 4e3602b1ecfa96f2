/*
 * Serves the workflow settings pages. Reads borrow the thread's Hibernate session, pass it to a
 * new FlowSetDao or run a short HQL query, and close it in finally, so the objects they return are
 * detached. The bulk writes open a transaction session, commit, roll back and rethrow on error,
 * and always close. Single objects are read and saved through E3CommonDao.
 */
package com.e3.model.workflow;

import com.e3.db.E3CommonDao;
import com.e3.db.E3HibernateUtil;
import com.e3.orm.e3.WfAnswer;
import com.e3.orm.e3.WfModule;
import com.e3.orm.e3.WfType;

import java.util.List;

import org.hibernate.Session;

/**
 * 流程设置代理: 工作流类型、模板与审批意见。写操作各在一个事务里完成, 出错时回滚并抛出;
 * 读操作用当前线程的会话, 用完关闭, 返回的对象已脱离会话。
 */
public class FlowSetProxy {

	/**
	 * @return 该 id 的类型, 没有为 null
	 */
	public WfType getWftype(String fid) {
		return (WfType) new E3CommonDao().getObjectById(WfType.class, fid);
	}

	/**
	 * @param fstatus "5" E3 流程类型, "4" T6 流程类型
	 */
	public List<WfType> getWftypes(String fstatus) {
		try {
			return new FlowSetDao(E3HibernateUtil.getSession()).getWftypes(fstatus);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public void saveWfType(WfType wfType) throws Exception {
		new E3CommonDao().saveOrUpdateObject(wfType);
	}

	public void updateWfType(WfType wfType) throws Exception {
		new E3CommonDao().saveOrUpdateObject(wfType);
	}

	/**
	 * 按 id 的先后重排类型: 第 i 个 id 的排序号为 i
	 */
	public void updateWfType(String[] wfTypeIds) throws Exception {
		// getTransactSession opens the transaction that commitTransaction or rollbackTransaction
		// then ends; closeSession runs after either one.
		Session session = E3HibernateUtil.getTransactSession();
		try {
			// Positions start at zero, so ids {a, b, c} get forder 0, 1 and 2. A null array
			// commits with no changes, and an id with no matching row updates nothing.
			for (int i = 0; wfTypeIds != null && i < wfTypeIds.length; i++) {
				session.createQuery("update WfType set forder=:forder where fid=:fid").setInteger("forder", i)
						.setString("fid", wfTypeIds[i]).executeUpdate();
			}
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * @return 同状态下除 fid 外未删除的同名类型数
	 */
	public int verificationWlTypeName(String fid, String fname, String fstatus) {
		try {
			return new FlowSetDao(E3HibernateUtil.getSession()).verificationWlTypeName(fid, fname, fstatus);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * @return 该状态下未删除的模板数, caption 模糊匹配, wfType 为类型 id, 空值不作条件
	 */
	public int getWfModulesCount(String caption, String wfType, String fstatus) {
		try {
			// draft false adds no isUsed filter, so used and unused modules of this status are
			// counted alike.
			return new FlowSetDao(E3HibernateUtil.getSession()).getWfModulesCount(caption, wfType, fstatus, false);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * @return 从 startRow 起的一页(null 为全部)未删除模板
	 */
	public List<WfModule> getWfModules(String caption, String wfType, String sortName, String sortType,
			Integer startRow, String fstatus) {
		try {
			return new FlowSetDao(E3HibernateUtil.getSession()).getWfModules(caption, wfType, sortName, sortType,
					startRow, fstatus, false);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 草稿: 尚未测试启用(isUsed 为 false)的未删除模板
	 */
	public int getWfDraftModulesCount(String caption, String wfType) {
		try {
			// Drafts ignore status: a null fstatus drops that condition, and draft true keeps only
			// modules whose isUsed is false.
			return new FlowSetDao(E3HibernateUtil.getSession()).getWfModulesCount(caption, wfType, null, true);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public List<WfModule> getWfDraftModules(String caption, String wfType, String sortName, String sortType,
			int startRow) {
		try {
			// startRow is an int here, so drafts always come back one PAGE_SIZE page at a time.
			return new FlowSetDao(E3HibernateUtil.getSession()).getWfModules(caption, wfType, sortName, sortType,
					startRow, null, true);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * @return 标题含 wfName 的未删除模板
	 */
	public List<WfModule> getWfModulesByName(String wfName) {
		try {
			// A null sort name sorts by caption, here ascending, and a null start row returns
			// every match.
			return new FlowSetDao(E3HibernateUtil.getSession()).getWfModules(wfName, null, null, "asc", null,
					null, false);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * @return 该 id 的模板, 没有为 null
	 */
	public WfModule getWfModuleByFid(String fid) {
		return (WfModule) new E3CommonDao().getObjectById(WfModule.class, fid);
	}

	/**
	 * @return 以该表单为页面(page)的一个未删除模板, 没有为 null
	 */
	public WfModule getWfModulesByPageId(String pageId) {
		try {
			// setMaxResults(1) returns a single module even when several live modules use the same
			// page; which one is left to the database.
			return (WfModule) E3HibernateUtil.getSession().createQuery("from WfModule where isDel=false and page=?")
					.setString(0, pageId).setMaxResults(1).uniqueResult();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public void saveWfModule(WfModule wfModule) throws Exception {
		new E3CommonDao().saveOrUpdateObject(wfModule);
	}

	public List<WfAnswer> getWfAnswer() {
		try {
			return new FlowSetDao(E3HibernateUtil.getSession()).getWfAnswer();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public void saveWfAnswer(WfAnswer wfAnswer) {
		new E3CommonDao().saveOrUpdateObject(wfAnswer);
	}

	/**
	 * 删除全部审批意见
	 */
	public void delWfAnswer() {
		Session session = E3HibernateUtil.getTransactSession();
		try {
			new FlowSetDao(session).delWfAnswer();
			E3HibernateUtil.commitTransaction();
		} catch (RuntimeException e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
}
