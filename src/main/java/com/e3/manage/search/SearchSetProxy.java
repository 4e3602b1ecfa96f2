/*
 * Gives callers one entry point for configuring custom search and statistics reports. Most methods
 * open a Hibernate session through E3HibernateUtil, bind a SearchSetDao to it, and close the
 * session in a finally block, so every entity returned is already detached. Reads use getSession
 * with no transaction. Writes that touch several rows use getTransactSession or beginTransaction,
 * commit at the end, and on any exception roll back and rethrow. getSearchBeans differs: it runs
 * the workflow search in one session, then loads each instance's form outside it and turns the
 * forms into sorted DynaBeans.
 */
package com.e3.manage.search;

import com.e3.Constants;
import com.e3.db.E3CommonDao;
import com.e3.db.E3HibernateUtil;
import com.e3.dynaform.DynaForm;
import com.e3.dynaform.mini.MiniDynaFormHandler;
import com.e3.model.workflow.WorkflowDao;
import com.e3.orm.e3.ExtendReportAuthor;
import com.e3.orm.e3.ExtendReportBase;
import com.e3.orm.e3.ExtendReportField;
import com.e3.orm.e3.ExtendReportSearch;
import com.e3.orm.e3.ExtendReportTotal;
import com.e3.orm.e3.WfInstance;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.Sort;
import com.e3.utils.BeanWrapperUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;

/**
 * 定制查询的设置的代理类，供action调用
 *
 *
 */
public class SearchSetProxy {
	
	private static final Log log = LogFactory.getLog(SearchSetProxy.class);

	/**
	 * 根据查询定制获取内容
	 * 
	 * @param entityClass
	 * @param fid
	 * @return
	 * @throws Exception
	 */
	public Object getObjectById(Class entityClass, Serializable fid)
			throws Exception {
		// No session is opened here; the lookup is left entirely to E3CommonDao, and its result is
		// returned unchanged.
		E3CommonDao commonDao = new E3CommonDao();
		return commonDao.getObjectById(entityClass, fid);
	}

	/**
	 * 保存或更新对象
	 * 
	 * @param obj
	 */
	public void saveOrUpdate(Object obj) throws Exception {
		E3CommonDao commonDao = new E3CommonDao();
		commonDao.saveOrUpdateObject(obj);
	}

	/**
	 * 根据查询对象查出所有的实例，并生成beans
	 * 
	 * @param formId
	 * @param userId
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<DynaBean> getSearchBeans(String formId, String userId,
			String[] unitIds, String beginDate, String endDate,Sort sort)
			throws Exception {
		// The handler is created before the search but only used after the session below is
		// closed, to load each instance's form.
		MiniDynaFormHandler formHandler = new MiniDynaFormHandler();
		List<WfInstance> wfInstances = null;
		// 执行查询;
		Session session = E3HibernateUtil.getSession();
		// This session serves only the workflow search and is closed in finally before any form is
		// read, so the instances are used after their session has ended.
		try {
			WorkflowDao wfDao = new WorkflowDao(session);
			wfInstances = wfDao.searchWorkflowToSearchSet(formId, userId,
					unitIds, beginDate, endDate);
		} catch (Exception e) {
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}

		// 获取查询结果，生成相应的bean对象，然后进行排序;
		List<DynaBean> beans = new ArrayList<DynaBean>(); 
		// A null sort throws when its name is read, and that exception, like any from form
		// loading, is rethrown unchanged.
		try {
			// wfInstances must be non-null here; a null search result would throw at this loop.
			for (WfInstance wfBean : wfInstances) {
				// 获取到wfInstance的表单对象，,并将其转换为bean
				DynaForm dynaForm = formHandler.find(wfBean.getFid(), formId);
				// Instances with no form for formId are skipped, so the bean list can be shorter
				// than the instance list.
				if(dynaForm != null){
					Bean bean = createReportBean(dynaForm);
					beans.add(bean.getEntity());
				}
			}
			// 排序之;
			beans = Sort.sort(beans, sort.getSortName(), sort.getSortType(), 0,
					Integer.MAX_VALUE);
			return beans;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * 生成统计用的查询bean
	 * 
	 * @param dynaForm
	 * @return
	 */
	private Bean createReportBean(DynaForm dynaForm) throws Exception {
		// The array is sized to the form's value map and filled in key-set order, giving one bean
		// field per form value.
		String[] beanFields = new String[dynaForm.getValueMaps().size()];
		int i = 0;
		for (Object fieldName : dynaForm.getValueMaps().keySet()) {
			String str = fieldName.toString();
			beanFields[i] = str;
			i++;
		}
		// For a form whose keys are "title" and "date", the wrapper gets fields {"title","date"},
		// and the bean named "reportRow" is taken from it.
		BeanWrapper beans = BeanWrapperUtil.buildBeanWrapper(beanFields);
		Bean reportBean = beans.getBean("reportRow");
		// A second pass over the same key set copies each form value as a string into the bean
		// field of the same name.
		for (Object fieldName : dynaForm.getValueMaps().keySet()) {
			reportBean.setString(fieldName.toString(),
					dynaForm.getValue(fieldName.toString()));
		}
		return reportBean;
	}

	/**
	 * 返回查询自定义ExtendReportSearch实体对象
	 * 
	 * @param reportId
	 * @return
	 */
	public ExtendReportSearch getExtendReportSearchByReportId(String reportId)
			throws Exception {
		// Typical read: the DAO runs on a fresh session, and the finally block closes it even when
		// the query throws.
		try {
			Session session = E3HibernateUtil.getSession();
			SearchSetDao SSDao = new SearchSetDao(session);
			return SSDao.getExtendReportSearchByReportId(
					reportId);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * 返回自定义统计列表
	 * @param userId
	 * @return
	 */
	public List<ExtendReportBase> getSearchTotal(String userId){
		// query.list() in the DAO reads all rows before the session is closed here.
		try {
			Session session = E3HibernateUtil.getSession();
			SearchSetDao SSDao = new SearchSetDao(session);
			return SSDao.getSearchTotal(userId);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	/**
	 * 返回自定义统计ExtendReportTotal实体对象
	 * 
	 * @param reportId
	 * @return
	 */
	public ExtendReportTotal getExtendReportTotalByReportId(String reportId)
			throws Exception {
		// The DAO uses uniqueResult, so more than one total row for the report id throws, and no
		// row gives null.
		try {
			Session session = E3HibernateUtil.getSession();
			SearchSetDao SSDao = new SearchSetDao(session);
			return SSDao
					.getExtendReportTotalByReportId(reportId);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 保存报表字段对象
	 * 
	 * @param reportFields
	 */
	public void saveReportField(List<ExtendReportField> reportFields)
			throws Exception {
		// The old fields are deleted in the same transaction as the new ones are saved, so a
		// rollback below brings them back. An empty list throws at get(0), and
		// every field is taken to belong to the report id of the first element.
		Session session = E3HibernateUtil.getSession();
		// The DAO is created outside the try, but each save below is given the same session that
		// runs the delete.
		E3CommonDao commonDao = new E3CommonDao();
		try {
			E3HibernateUtil.beginTransaction();
			new SearchSetDao(session).delExtendReportField(reportFields.get(0).getReportId());
			for (ExtendReportField extendReportField : reportFields) {
				commonDao.saveObjectForTranscation(extendReportField,session);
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
	 * 返回所有自定义查询列表
	 * 
	 * @return
	 */
	public List<ExtendReportBase> getExtendReportSearchListSort(int startRow,
			int maxRow) throws Exception {
		// startRow is the offset and maxRow the page size; with startRow 20 and maxRow 10 the 21st
		// to 30th non-deleted search reports come back.
		try {
			Session session = E3HibernateUtil.getSession();
			SearchSetDao SSDao = new SearchSetDao(session);
			return SSDao.getExtendReportListSort(startRow, maxRow,
					Constants.EXTEDREPORT_SEARCH);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 返回所有自定义统计/查询列表
	 * 
	 * @return
	 */
	public List<ExtendReportBase> getExtendReportTotalListSort(int startRow,
			int maxRow) throws Exception {
		// Same paging as the search list, but for the statistics report type.
		try {
			Session session = E3HibernateUtil.getSession();
			SearchSetDao SSDao = new SearchSetDao(session);
			return SSDao.getExtendReportListSort(startRow, maxRow,
					Constants.EXTEDREPORT_TOTAL);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 返回所有自定义统计/查询数量
	 * 
	 * @return
	 */
	public int getExtendReportSearchCount() throws Exception {
		// Counts non-deleted search reports whatever their status, matching the rows the paged
		// list can return.
		try {
			Session session = E3HibernateUtil.getSession();
			SearchSetDao SSDao = new SearchSetDao(session);
			return SSDao.getExtendReportCount(Constants.EXTEDREPORT_SEARCH);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 返回所有自定义统计/查询列表
	 * 
	 * @return
	 */
	public List<ExtendReportBase> getExtendReportSearchList() throws Exception {
		// Unpaged form of the search report list, with the same isDel=0 filter.
		try {
			Session session = E3HibernateUtil.getSession();
			SearchSetDao SSDao = new SearchSetDao(session);
			return SSDao.getExtendReportList(Constants.EXTEDREPORT_SEARCH);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 返回所有自定义统计/查询数量
	 * 
	 * @return
	 */
	public int getExtendReportTotalCount() throws Exception {
		// Counts non-deleted statistics reports for paging the statistics list.
		try {
			Session session = E3HibernateUtil.getSession();
			SearchSetDao SSDao = new SearchSetDao(session);
			return SSDao.getExtendReportCount(Constants.EXTEDREPORT_TOTAL);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 返回所有自定义统计/查询列表
	 * 
	 * @return
	 */
	public List<ExtendReportBase> getExtendReportTotalList() throws Exception {
		try {
			Session session = E3HibernateUtil.getSession();
			SearchSetDao SSDao = new SearchSetDao(session);
			return SSDao.getExtendReportList(Constants.EXTEDREPORT_TOTAL);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 返回自定义统计查询对象
	 * 
	 * @param reportId
	 * @return
	 */
	public ExtendReportBase getExtendReportById(String reportId)
			throws Exception {
		// Returns null when no report has this id, which delExtendReport relies on.
		try {
			Session session = E3HibernateUtil.getSession();
			SearchSetDao SSDao = new SearchSetDao(session);
			return SSDao.getExtendReportBaseById(reportId);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 删除自定义查询统计字段设置
	 * 
	 * @param reportId
	 * @throws Exception
	 */
	public void delExtendReportField(String reportId) throws Exception {
		// The bulk delete is committed on its own; any failure rolls back and is rethrown.
		try {
			Session session = E3HibernateUtil.getTransactSession();
			SearchSetDao SSDao = new SearchSetDao(session);
			SSDao.delExtendReportField(reportId);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 删除自定义统计几查询信息
	 * 
	 * @param reportId
	 * @throws Exception
	 */
	public void delExtendReport(String reportId) throws Exception {
		// The report is loaded in one session, flagged as deleted, then updated through a second
		// session; an unknown id does nothing. Its fields and author row are left in place, and
		// getSearchTotal stops listing it because that query requires isDel=0.
		ExtendReportBase extendReportBase = getExtendReportById(reportId);
		if (extendReportBase != null) {
			extendReportBase.setIsDel(true);
			try {
				Session session = E3HibernateUtil.getSession();
				SearchSetDao SSDao = new SearchSetDao(session);
				SSDao.updateExtendReportBase(extendReportBase);
			} finally {
				E3HibernateUtil.closeSession();
			}
		}
	}
	/**
	 * 更新自定义统计查询主表信息
	 * @param extendReportBase
	 * @throws Exception
	 */
	public void updateExtendReportBase(ExtendReportBase extendReportBase) throws Exception {
		// A null argument is ignored without error.
		if (extendReportBase != null) {
			try {
				Session session = E3HibernateUtil.getSession();
				SearchSetDao SSDao = new SearchSetDao(session);
				SSDao.updateExtendReportBase(extendReportBase);
			} finally {
				E3HibernateUtil.closeSession();
			}
		}
	}

	/**
	 * 更新改变自定义统计/查询状态
	 * 
	 * @param reportId
	 * @param reportStatus
	 * @throws Exception
	 */
	public void updateExtendReportBaseStatus(String reportId,
			String reportStatus) throws Exception {
		// The status is bound as a string in a bulk HQL update keyed by fid; an id matching no row
		// updates nothing and is not an error.
		try {
			Session session = E3HibernateUtil.getTransactSession();
			SearchSetDao SSDao = new SearchSetDao(session);
			SSDao.updateExtendReportBaseStatus(reportId, reportStatus);
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * 返回实体ExtendReportAuthor
	 * 
	 * @param reportId
	 * @return
	 */
	public ExtendReportAuthor getExtendReportAuthorById(String reportId) {
		// The DAO uses uniqueResult, so more than one author row for the report throws, and none
		// gives null.
		try {
			Session session = E3HibernateUtil.getSession();
			SearchSetDao SSDao = new SearchSetDao(session);
			return SSDao.getExtendReportAuthorByReportId(reportId);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}
	
	/**
	 * 更新ExtendReportAuthor实体对象
	 * @param extendReportAuthor
	 */
	public void updateExtendReportAuthor(ExtendReportAuthor extendReportAuthor){
		// The DAO passes the entity to session.update, so it must already carry the identifier of
		// an existing author row.
		try {
			Session session = E3HibernateUtil.getSession();
			SearchSetDao SSDao = new SearchSetDao(session);
			SSDao.updateExtendReportAuthor(extendReportAuthor);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}


	/**
	 * 获取ExtendReportFieldList
	 * 
	 * @param reportId
	 * @return
	 */
	public List<ExtendReportField> getExtendReportFieldByReportId(String reportId) {
		// Fields come back ordered by orderIndex, as the DAO query sorts them.
		try {
			Session session = E3HibernateUtil.getSession();
			SearchSetDao SSDao = new SearchSetDao(session);
			return SSDao.getExtendReportFieldByReportId(reportId);
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * 保存自定义查询信息
	 * 
	 * @param reportBase
	 * @param reportSearch
	 * @param reportAuthor
	 * @param fieldList
	 * @throws Exception
	 */
	public void saveExtendReportSearch(ExtendReportBase reportBase,
			ExtendReportSearch reportSearch, ExtendReportAuthor reportAuthor,
			List<ExtendReportField> fieldList) throws Exception {
		// Base, search settings, author and fields are saved in that order in one transaction, so
		// a failure on any of them rolls back all. An empty field list is accepted, while a null
		// list throws inside the try and triggers the rollback.
		Session session = E3HibernateUtil.getTransactSession();
		try {
			E3CommonDao commonDao = new E3CommonDao();
			commonDao.saveObjectForTranscation(reportBase, session);
			commonDao.saveObjectForTranscation(reportSearch, session);
			commonDao.saveObjectForTranscation(reportAuthor, session);
			for (ExtendReportField field : fieldList) {
				commonDao.saveObjectForTranscation(field, session);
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
	 * 保存自定义统计信息
	 * 
	 * @param reportBase
	 * @param reportTotal
	 * @param reportAuthor
	 * @param fieldList
	 * @throws Exception
	 */
	public void saveExtendReportTotal(ExtendReportBase reportBase,
			ExtendReportTotal reportTotal, ExtendReportAuthor reportAuthor,
			List<ExtendReportField> fieldList) throws Exception {
		// Same single-transaction save as saveExtendReportSearch, with the statistics settings
		// stored in place of the search settings.
		Session session = E3HibernateUtil.getTransactSession();
		try {
			E3CommonDao commonDao = new E3CommonDao();
			commonDao.saveObjectForTranscation(reportBase, session);
			commonDao.saveObjectForTranscation(reportTotal, session);
			commonDao.saveObjectForTranscation(reportAuthor, session);
			for (ExtendReportField field : fieldList) {
				commonDao.saveObjectForTranscation(field, session);
			}
			E3HibernateUtil.commitTransaction();
		} catch (Exception e) {
			E3HibernateUtil.rollbackTransaction();
			throw e;
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

}
