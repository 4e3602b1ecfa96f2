package com.e3.manage.search;

import com.e3.db.E3CommonDao;
import com.e3.db.ProxyDao;
import com.e3.orm.e3.ExtendReportAuthor;
import com.e3.orm.e3.ExtendReportBase;
import com.e3.orm.e3.ExtendReportField;
import com.e3.orm.e3.ExtendReportSearch;
import com.e3.orm.e3.ExtendReportTotal;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * 查询设置,统计设置时Dao
 * 
 *
 */
public class SearchSetDao extends ProxyDao {

	/**
	 * 构造方法
	 * 
	 * @param session
	 */
	public SearchSetDao(Session session) {
		super(session);
	}

	/**
	 * 更新对象
	 * 
	 * @param obj
	 */
	public void updateObject(Object obj) {
		session.update(obj);
	}

	/**
	 * 保存对象
	 * 
	 * @param obj
	 */
	public void saveObject(Object obj) {
		session.save(obj);
	}

	/**
	 * 更新ExtendReportBase实体
	 * 
	 * @param extendReportBase
	 */
	public void updateExtendReportBase(ExtendReportBase extendReportBase) {
		// Unlike the other updates here, this one goes through E3CommonDao, not the session passed
		// to the constructor.
		E3CommonDao commonDao = new E3CommonDao();
		commonDao.updateObject(extendReportBase);
	}
	
	/**
	 * 更新ExtendReortAuthor实体
	 * @param extendReportAuthor
	 */
	public void updateExtendReportAuthor(ExtendReportAuthor extendReportAuthor){
		session.update(extendReportAuthor);
	}
	
	/**
	 * 返回自定义统计列表信息
	 * 
	 * @param userId
	 * @return
	 */
	public List<ExtendReportBase> getSearchTotal(String userId) {
		StringBuffer hqlSb = new StringBuffer();
		// Only reports that are not deleted and have status 1 are listed. An author row must also
		// mark the report for everyone (isAll=1) or name the given id in its comma separated userIds.
		hqlSb.append("from ExtendReportBase a where isDel=0 and reportStatus =1 and exists");
		hqlSb.append("(select b.reportId from ExtendReportAuthor b");
		hqlSb.append(" where a.fid=b.reportId and (b.isAll=1 or");
		hqlSb.append(" concat(',', b.userIds, ',') like :userId)) ");
		Query query = session.createQuery(hqlSb.toString());
		// The id is matched as a whole list entry, so "u12" becomes "%,u12,%". It is bound as a
		// parameter, not spliced into the HQL.
		query.setString("userId", "%," + userId + ",%");
		return query.list();
	}

	/**
	 * 保存对象ExtendReprotBase
	 * 
	 * @param entity
	 */
	public void saveExtendReportBase(ExtendReportBase entity) {
		session.save(entity);
	}

	/**
	 * 保存对象ExtendReportAuthor
	 * 
	 * @param entity
	 */
	public void saveExtendReportAuthor(ExtendReportAuthor entity) {
		session.save(entity);
	}
	
	/**
	 * 返回自定义统计/查询列表信息
	 * 
	 * @param reportType
	 * @return
	 */
	public List<ExtendReportBase> getExtendReportList(int reportType) {
		StringBuffer hqlSb = new StringBuffer();
		hqlSb.append("from ExtendReportBase a where isDel=0 and reportType=:reportType");
		Query query = session.createQuery(hqlSb.toString());
		query.setInteger("reportType", reportType);
		return query.list();
	}

	/**
	 * 更新改变自定义统计/查询状态
	 * 
	 * @param reportId
	 * @param reportStatus
	 */
	public void updateExtendReportBaseStatus(String reportId, String reportStatus) {
		String hql = 
				"update ExtendReportBase a set a.reportStatus = :reportStatus where a.fid = :reportId";
		Query query = session.createQuery(hql);
		query.setString("reportId", reportId);
		query.setString("reportStatus", reportStatus);
		// A bulk HQL update goes straight to the database and needs an open transaction, which the
		// proxy commits. An ExtendReportBase already loaded in this session keeps its old
		// reportStatus.
		query.executeUpdate();
	}

	/**
	 * 返回自定义统计/查询列表信息
	 * 
	 * @param reportType
	 * @return
	 */
	public List<ExtendReportBase> getExtendReportListSort(int startRow, int maxRow,
			int reportType) {
		StringBuffer hqlSb = new StringBuffer();
		hqlSb.append("from ExtendReportBase a where isDel=0 and reportType=:reportType");
		Query query = session.createQuery(hqlSb.toString());
		query.setInteger("reportType", reportType);
		// startRow is a zero-based offset, so startRow 20 with maxRow 10 returns the 21st to 30th
		// matching rows.
		query.setFirstResult(startRow);
		query.setMaxResults(maxRow);
		return query.list();
	}

	/**
	 * 返回自定义统计/查询信息数量
	 * 
	 * @param reportType
	 * @return
	 */
	public int getExtendReportCount(int reportType) {
		StringBuffer hqlSb = new StringBuffer();
		hqlSb.append("select count(*) from ExtendReportBase a where isDel=0 and reportType=:reportType");
		Query query = session.createQuery(hqlSb.toString());
		query.setInteger("reportType", reportType);
		// count(*) comes back as a number object whose text is parsed into an int, so a count
		// above Integer.MAX_VALUE throws NumberFormatException.
		return new Integer(query.uniqueResult().toString());
	}

	/**
	 * 返回实体ExtendReportBase
	 * 
	 * @param reportId
	 * @return
	 */
	public ExtendReportBase getExtendReportBaseById(String reportId) {
		Object obj = session.get(ExtendReportBase.class, reportId);
		if (obj != null) {
			return (ExtendReportBase) obj;
		}
		// Null when no row has this id.
		return null;
	}

	/**
	 * 返回实体ExtendReportAuthor
	 * 
	 * @param reportId
	 * @return
	 */
	public ExtendReportAuthor getExtendReportAuthorByReportId(String reportId) {
		StringBuffer hqlSb = new StringBuffer();
		hqlSb.append("select a from ExtendReportAuthor a where reportId=:reportId");
		Query query = session.createQuery(hqlSb.toString());
		query.setString("reportId", reportId);
		// Null when the report has no author row. More than one row throws
		// NonUniqueResultException.
		return (ExtendReportAuthor) query.uniqueResult();
	}

	/**
	 * 获取ExtendReportFieldList
	 * 
	 * @param reportId
	 * @return
	 */
	public List<ExtendReportField> getExtendReportFieldByReportId(String reportId) {
		StringBuffer hqlSb = new StringBuffer();
		hqlSb.append("select a from ExtendReportField a where reportId=:reportId order by orderIndex");
		Query query = session.createQuery(hqlSb.toString());
		query.setString("reportId", reportId);
		return query.list();
	}

	/**
	 * 保存查询/统计字段对象
	 * 
	 * @param entity
	 */
	public void saveExtendReportField(ExtendReportField entity) {
		session.save(entity);
	}

	/**
	 * 删除自定义统计/查询字段
	 * 
	 * @param reportId
	 */
	public void delExtendReportField(String reportId) {
		String hql = "delete from ExtendReportField where reportId = :reportId";
		Query query = session.createQuery(hql);
		query.setString("reportId", reportId);
		// Every field row of the report is removed in one statement. Matching no rows is not an
		// error.
		query.executeUpdate();
	}

	/**
	 * 删除自定义统计/查询Base信息
	 * 
	 * @param reportId
	 */
	public void delExtendReportBase(String reportId) {
		// Soft delete: the row stays and only isDel is set, and every list and count query here
		// filters on isDel=0.
		String hql = "update ExtendReportBase a set a.isDel=1 where a.fid = :reportId";
		Query query = session.createQuery(hql);
		query.setString("reportId", reportId);
		query.executeUpdate();
	}

	/**
	 * 返回ExtendReportSearch实体对象
	 * 
	 * @param reportId
	 * @return
	 */
	public ExtendReportSearch getExtendReportSearchByReportId(String reportId) {
		StringBuffer hqlSb = new StringBuffer();
		hqlSb.append("select a from ExtendReportSearch a where reportId=:reportId");
		Query query = session.createQuery(hqlSb.toString());
		query.setString("reportId", reportId);
		return (ExtendReportSearch) query.uniqueResult();
	}

	/**
	 * 保存查询对象
	 * 
	 * @param extendReportSearch
	 */
	public void saveExtendReportSearch(ExtendReportSearch extendReportSearch) {
		session.save(extendReportSearch);
	}

	/**
	 * 更新查询对象
	 * 
	 * @param extendReportSearch
	 */
	public void updateExtendReportSearch(ExtendReportSearch extendReportSearch) {
		session.update(extendReportSearch);
	}

	/**
	 * 返回ExtendReportTotal实体对象
	 * 
	 * @param reportId
	 * @return
	 */
	public ExtendReportTotal getExtendReportTotalByReportId(String reportId) {
		StringBuffer hqlSb = new StringBuffer();
		hqlSb.append("select a from ExtendReportTotal a where reportId=:reportId order by orderIndex");
		Query query = session.createQuery(hqlSb.toString());
		query.setString("reportId", reportId);
		// More than one row for the report throws NonUniqueResultException. No row gives null.
		return (ExtendReportTotal) query.uniqueResult();
	}

	/**
	 * 保存统计对象
	 * 
	 * @param etBean
	 */
	public void saveExtendReportTotal(ExtendReportTotal etBean) {
		session.save(etBean);
	}

	/**
	 * 更新统计对象
	 * 
	 * @param etBean
	 */
	public void updateExtendReportTotal(ExtendReportTotal etBean) {
		session.update(etBean);
	}
}
