package com.e3.model.workflow;

import com.e3.db.E3HibernateUtil;
import com.e3.orm.e3.FormBase;

/**
 * 流程表单代理
 */
public class FlowFormProxy {

	/**
	 * @return 该 id 的表单, 没有为 null
	 */
	public FormBase getFormBaseById(String fid) {
		try {
			return (FormBase) E3HibernateUtil.getSession().get(FormBase.class, fid);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
}
