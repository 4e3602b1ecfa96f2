package com.e3.model.workflow;

import com.e3.db.E3CommonDao;
import com.e3.db.E3HibernateUtil;
import com.e3.orm.e3.WfModule;

/**
 * 工作流代理: 流程模板的存取
 */
public class WorkflowProxy {

	/**
	 * @return 该 id 的模板, 没有为 null
	 */
	public WfModule getWfModuleById(String fid) {
		try {
			return (WfModule) E3HibernateUtil.getSession().get(WfModule.class, fid);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public void updateObject(Object obj) {
		new E3CommonDao().updateObject(obj);
	}
}
