/*
 * Reads and writes flow forms, form categories and per-user form help settings through Hibernate,
 * and adds two text helpers. All form searches share formQuery, which adds one HQL condition and
 * one bound value for each non-blank filter, so a page of results and its total count always use
 * the same filter. Deletes are logical: they set isdel and update the row, and a category that
 * still holds live forms is refused. Every read that opens the thread session closes it in
 * finally.
 */
package com.e3.model.workflow;

import com.e3.db.E3CommonDao;
import com.e3.db.E3HibernateUtil;
import com.e3.model.hr.HrCache;
import com.e3.orm.e3.AdvanceFormBase;
import com.e3.orm.e3.FormBase;
import com.e3.orm.e3.FormCatalog;
import com.e3.orm.e3.FormHelp;
import com.e3.orm.e3.HrUnit;
import com.e3.orm.e3.HrUser;
import com.e3.pubsub.Sort;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;

/**
 * 流程表单代理
 */
public class FlowFormProxy {

	/**
	 * @return 该 id 的流程表单; 没有时为该 id 的高级表单(名称、分类与 HTML), 都没有为 null
	 */
	public FormBase getFormBaseById(String fid) {
		FormBase formBase = (FormBase) new E3CommonDao().getObjectById(FormBase.class, fid);
		// The advanced form table is tried only when no FormBase has this id. Its fields are
		// copied into a new, unsaved FormBase, so callers get one type for both kinds of form.
		AdvanceFormBase advance = formBase != null ? null
				: (AdvanceFormBase) new E3CommonDao().getObjectById(AdvanceFormBase.class, fid);
		if (advance != null) {
			formBase = new FormBase();
			formBase.setFid(fid);
			formBase.setFname(advance.getFname());
			formBase.setCatalogid(advance.getCatalogId());
			formBase.setHtml(advance.getHtml());
		}
		return formBase;
	}

	/**
	 * 未删除表单的查询: catalogid 为分类 id, fname 模糊匹配, builder 为建立人, beginDate/endDate(yyyy-MM-dd)
	 * 为建立日期的起止(含当天); 空值不作条件
	 */
	private Query formQuery(String select, String catalogid, String fname, String builder, String beginDate,
			String endDate, String order) throws Exception {
		// select goes in front of "from", so "" yields whole FormBase rows and "select count(fid)
		// " yields a count. values holds the positional parameters in the same order as their "?"
		// marks.
		StringBuffer hql = new StringBuffer(select).append("from FormBase where isdel=false");
		List<Object> values = new ArrayList<Object>();
		if (StringUtils.isNotBlank(catalogid)) {
			hql.append(" and catalogid=?");
			values.add(catalogid);
		}
		if (StringUtils.isNotBlank(fname)) {
			hql.append(" and fname like ?");
			values.add("%" + fname.trim() + "%");
		}
		if (StringUtils.isNotBlank(builder)) {
			hql.append(" and builder=?");
			values.add(builder);
		}
		WorkflowDao.appendDayRange(hql, values, "buiddate", beginDate, endDate);
		return WorkflowDao.createQuery(E3HibernateUtil.getSession(), hql.append(order), values);
	}

	/**
	 * @return 从 startRow 起至多 maxRow 个未删除的表单, 按 sort(fname、memo、builder、catalogid、buiddate, 其他按名称)
	 */
	@SuppressWarnings("unchecked")
	public List<FormBase> getFormBaseList(String catalogid, String fname, String builder, String beginDate,
			String endDate, int startRow, int maxRow, Sort sort) throws Exception {
		String column = "fname";
		// Only these names, or the default "fname", can reach the ORDER BY, so an unknown or null
		// sort name sorts by fname. For example, "builder" with type "ASC" gives " order by
		// builder asc", and any type other than asc gives desc.
		for (String name : new String[] { "memo", "builder", "catalogid", "buiddate" }) {
			if (name.equals(sort.getSortName())) {
				column = name;
			}
		}
		String order = " order by " + column + ("asc".equalsIgnoreCase(sort.getSortType()) ? " asc" : " desc");
		try {
			return formQuery("", catalogid, fname, builder, beginDate, endDate, order).setFirstResult(startRow)
					.setMaxResults(maxRow).list();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public int getFormListSearchResultNumber(String catalogid, String fname, String builder, String beginDate,
			String endDate) throws Exception {
		try {
			Object count = formQuery("select count(fid) ", catalogid, fname, builder, beginDate, endDate, "")
					.uniqueResult();
			// The numeric type of the count is not fixed here, so it is turned into text and
			// parsed; a Long 42 becomes 42.
			return count == null ? 0 : Integer.parseInt(count.toString());
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public void addFormBase(FormBase formBase) {
		new E3CommonDao().saveObject(formBase);
	}

	public void updateFormBase(FormBase formBase) {
		new E3CommonDao().updateObject(formBase);
	}

	/**
	 * 逻辑删除表单
	 */
	public void deleteFormBase(String fid) {
		// An unknown id does nothing. A found form is marked deleted and written back through
		// updateFormBase.
		FormBase formBase = getFormBaseById(fid);
		if (formBase != null) {
			formBase.setIsdel(true);
			updateFormBase(formBase);
		}
	}

	/**
	 * @return 未删除的全部表单分类, 按名称
	 */
	@SuppressWarnings("unchecked")
	public List<FormCatalog> getFormCatalogList() {
		try {
			return E3HibernateUtil.getSession().createQuery("from FormCatalog where isdel=false order by fname")
					.list();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * @param fstatus 分类的用途, "4" 为高级表单分类
	 * @return 该用途未删除的表单分类, 按名称
	 */
	@SuppressWarnings("unchecked")
	public List<FormCatalog> getFormCatalogList(String fstatus) {
		try {
			// fstatus must be numeric text because it is parsed and bound as an integer; other
			// text throws NumberFormatException.
			return E3HibernateUtil.getSession()
					.createQuery("from FormCatalog where isdel=false and fstatus=? order by fname")
					.setInteger(0, Integer.parseInt(fstatus)).list();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/**
	 * @return 该 id 的表单分类, 没有为 null
	 */
	public FormCatalog getFormCatalogById(String fid) {
		return (FormCatalog) new E3CommonDao().getObjectById(FormCatalog.class, fid);
	}

	/**
	 * @return 名为 fname 的未删除表单分类中 id 不是 fid 的个数(fid 为空时不排除)
	 */
	public int getFormCatalogByName(String fid, String fname) {
		try {
			// defaultString turns a null fid into an empty string, so the second parameter is
			// always bound.
			Object count = E3HibernateUtil.getSession()
					.createQuery("select count(fid) from FormCatalog where isdel=false and fname=? and fid<>?")
					.setString(0, fname).setString(1, StringUtils.defaultString(fid)).uniqueResult();
			return count == null ? 0 : Integer.parseInt(count.toString());
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public void addFormCatalog(FormCatalog formCatalog) {
		new E3CommonDao().saveObject(formCatalog);
	}

	public void updateFormCatalog(FormCatalog formCatalog) {
		new E3CommonDao().updateObject(formCatalog);
	}

	/**
	 * 逻辑删除表单分类
	 * 
	 * @return 分类下还有未删除的表单时不删, 为 false
	 */
	public boolean deleteFormCatalog(String fid) throws Exception {
		// The category check reuses the form count with only catalogid set, so it counts this
		// category's forms whose isdel is false.
		if (getFormListSearchResultNumber(fid, null, null, null, null) > 0) {
			return false;
		}
		FormCatalog formCatalog = getFormCatalogById(fid);
		formCatalog.setIsdel(true);
		updateFormCatalog(formCatalog);
		return true;
	}

	/**
	 * @return 该用户的表单帮助设置, 没有为 null
	 */
	public FormHelp getUserFormHelp(String userId) {
		try {
			// setMaxResults(1) stops uniqueResult from failing when a user has several FormHelp
			// rows; the row returned is the first one the database yields.
			return (FormHelp) E3HibernateUtil.getSession().createQuery("from FormHelp where userid=?")
					.setString(0, userId).setMaxResults(1).uniqueResult();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	public void addFormHelp(FormHelp formHelp) {
		new E3CommonDao().saveObject(formHelp);
	}

	public void saveFormHelp(FormHelp formHelp) {
		new E3CommonDao().updateObject(formHelp);
	}

	/**
	 * @return 该人员所在部门的名称, 以逗号分隔
	 */
	public static String getCurrentUserDepts(String userId) {
		// Departments come from the cached HrUser. An unknown or null id gives an empty string,
		// and a user in two units gives names joined as "A,B".
		HrUser user = HrCache.getInstance().getUser(userId);
		List<String> names = new ArrayList<String>();
		if (user != null) {
			for (HrUnit unit : user.getUnits()) {
				names.add(unit.getFname());
			}
		}
		return StringUtils.join(names, ",");
	}

	/**
	 * 特殊字符处理: 转义反斜杠、双引号和换行, 使文本可放进 JavaScript 的双引号字符串
	 */
	public String processSpecialWordsInContent(String content) {
		if (content == null) {
			return "";
		}
		// The backslash must be doubled first, or the backslashes added later for quotes and line
		// breaks would be doubled as well. For example, a"b becomes a\"b.
		return content.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
	}
}
