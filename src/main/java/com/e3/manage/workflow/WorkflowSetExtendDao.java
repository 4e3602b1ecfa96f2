/*
 * A data-access object that only hands the given Hibernate session to FlowSetDao.
 */
package com.e3.manage.workflow;

import com.e3.model.workflow.FlowSetDao;

import org.hibernate.Session;

/**
 * 流程设置扩展Dao。
 */
public class WorkflowSetExtendDao extends FlowSetDao {

	public WorkflowSetExtendDao(Session hibernateSession) {
		super(hibernateSession);
	}
}
