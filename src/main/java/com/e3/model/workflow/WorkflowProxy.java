/*
 * Handles lookups of workflow instances, modules and types. Single objects come from E3CommonDao.
 * Searches borrow the thread's Hibernate session, pass it to a new WorkflowDao and close it in
 * finally. The All variants reuse the per-user search with no user limit.
 */
package com.e3.model.workflow;

import com.e3.db.E3CommonDao;
import com.e3.db.E3HibernateUtil;
import com.e3.orm.e3.FormBase;
import com.e3.orm.e3.WfInstance;
import com.e3.orm.e3.WfModule;
import com.e3.orm.e3.WfType;
import com.e3.pubsub.Sort;

import java.util.List;

/**
 * 工作流代理: 流程模板的存取
 */
public class WorkflowProxy {

	/**
	 * @return 该 id 的模板, 没有为 null
	 */
	public WfModule getWfModuleById(String fid) {
		return (WfModule) getObjectById(WfModule.class, fid);
	}

	/**
	 * @return 该类该 id 的对象, 没有为 null
	 */
	public Object getObjectById(Class<?> clazz, java.io.Serializable id) {
		return new E3CommonDao().getObjectById(clazz, id);
	}

	public void updateObject(Object obj) {
		new E3CommonDao().updateObject(obj);
	}

	/**
	 * @return 该 id 的(普通)表单, 没有为 null
	 */
	public FormBase getFormBaseById(String fid) {
		// This goes through FlowFormProxy, so when no FormBase has the id it can return a new
		// FormBase copied from an advanced form with the same id.
		return new FlowFormProxy().getFormBaseById(fid);
	}

	/**
	 * @return 该 id 的流程实例, 没有为 null
	 */
	public WfInstance getWfInstanceById(String fid) {
		return (WfInstance) new E3CommonDao().getObjectById(WfInstance.class, fid);
	}

	/**
	 * @return 流程实例所用模板的类型, 没有为 null
	 */
	public WfType getWfTypeByWfId(String wfId) {
		try {
			// The join goes from instance to module through wfDefId and from module to type
			// through typeId. uniqueResult gives null when any link is missing and throws if more
			// than one row comes back.
			return (WfType) E3HibernateUtil.getSession().createQuery("select t from WfInstance i, WfModule m, WfType t"
					+ " where i.fid=? and m.fid=i.wfDefId and t.fid=m.typeId").setString(0, wfId).uniqueResult();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 查询 userId 发起或送交 userId 的流程, 条件见 WorkflowDao
	 */
	public List<WfInstance> searchWorkflow(String userId, String sendUser, String recieverUser, String fname,
			String startDate, String endDate, int startRow, int maxRow, Sort sort, int state) throws Exception {
		try {
			return new WorkflowDao(E3HibernateUtil.getSession()).searchWorkflow(userId, sendUser, recieverUser,
					fname, startDate, endDate, startRow, maxRow, sort, state);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public int searchWorkflowCount(String userId, String sendUser, String recieverUser, String fname,
			String startDate, String endDate, int state) throws Exception {
		try {
			return new WorkflowDao(E3HibernateUtil.getSession()).searchWorkflowCount(userId, sendUser,
					recieverUser, fname, startDate, endDate, state);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 查询所有人的流程, 条件同 searchWorkflow
	 */
	public List<WfInstance> searchWorkflowAll(String userId, String sendUser, String recieverUser, String fname,
			String startDate, String endDate, int startRow, int maxRow, Sort sort, int state) throws Exception {
		// Passing null as the user drops the creator-or-receiver condition in WorkflowDao, so
		// every live instance that matches the other filters is searched.
		return searchWorkflow(null, sendUser, recieverUser, fname, startDate, endDate, startRow, maxRow, sort, state);
	}

	public int searchWorkflowCountAll(String userId, String sendUser, String recieverUser, String fname,
			String startDate, String endDate, int state) throws Exception {
		// The count passes null in the same way, so a page and its total use the same filters.
		return searchWorkflowCount(null, sendUser, recieverUser, fname, startDate, endDate, state);
	}
}
