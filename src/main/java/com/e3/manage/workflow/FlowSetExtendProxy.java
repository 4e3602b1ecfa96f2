/*
 * Reads and saves a workflow module's extension record through the shared Hibernate session
 * helper; each method opens its own session and closes it in finally, so no state lasts between
 * calls.
 */
package com.e3.manage.workflow;

import com.e3.db.E3HibernateUtil;
import com.e3.model.workflow.FlowSetProxy;
import com.e3.orm.e3.WfModule;
import com.e3.orm.e3.WfModuleExtend;

import org.hibernate.Session;

/**
 * 流程设置代理扩展。
 */
public class FlowSetExtendProxy extends FlowSetProxy {
	
	 /**
	  * Returns null both when no record has the given id and when the lookup throws, so callers
	  * cannot tell the two apart.
	  */
	 public WfModuleExtend getWfModuleExtendByFid(String wfModuleId) {
	        Session session = E3HibernateUtil.getSession();
	        try {
	            Object obj = session.get(WfModuleExtend.class, wfModuleId);
	            if (obj != null) {
	                return (WfModuleExtend) obj;
	            } else {
	                return null;
	            }
	        } catch (Exception e) {
	            return null;
	        } finally {
	        	E3HibernateUtil.closeSession();
	        }
	    }
	 
	 public void saveWfModule(WfModule wfmodule, WfModuleExtend wfmoduleextend)
	            throws Exception {
	        // Module and extension are saved in one transaction; a failure in either save or the
	        // commit rolls both back and rethrows.
	        Session session = E3HibernateUtil.getTransactSession();
	        try {
	            WorkflowSetExtendDao dao = new WorkflowSetExtendDao(session);
	            dao.saveOrUpdateObject(wfmodule);
	            dao.saveOrUpdateObject(wfmoduleextend);
	            E3HibernateUtil.commitTransaction();
	        } catch (Exception e) {
	            E3HibernateUtil.rollbackTransaction();
	            throw e;
	        } finally {
	            E3HibernateUtil.closeSession();
	        }
	    }
	
}
