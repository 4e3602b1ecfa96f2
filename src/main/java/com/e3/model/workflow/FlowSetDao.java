/*
 * Query helper over a session supplied by the caller for workflow types, workflow modules and
 * approval answers; it never commits or closes. Module counts and module pages share moduleQuery,
 * which appends each optional condition and then binds the matching named parameter under the same
 * test, so the two passes must stay in step.
 */
package com.e3.model.workflow;

import com.e3.db.ProxyDao;
import com.e3.orm.e3.WfAnswer;
import com.e3.orm.e3.WfModule;
import com.e3.orm.e3.WfType;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * 流程设置 Dao: 工作流类型、模板与审批意见的查询和保存。会话由调用者传入并负责提交和关闭。
 */
public class FlowSetDao extends ProxyDao {
	/** 模板列表每页的行数 */
	public static final int PAGE_SIZE = 10;

	public FlowSetDao(Session session) {
		super(session);
	}

	public void saveOrUpdateObject(Object obj) {
		// saveOrUpdate inserts or updates depending on whether Hibernate sees the object as new;
		// nothing is committed here.
		session.saveOrUpdate(obj);
	}

	/**
	 * @return 该状态(5 E3 流程, 4 T6 流程)未删除的类型, 按排序号和名称
	 */
	@SuppressWarnings("unchecked")
	public List<WfType> getWftypes(String fstatus) {
		// fstatus must be numeric text, such as "5", because it is parsed and bound as an integer.
		return session.createQuery("from WfType where isDel=false and fstatus=:fstatus order by forder, fname")
				.setInteger("fstatus", Integer.parseInt(fstatus)).list();
	}

	/**
	 * @return 同状态下除 fid 外未删除的同名类型数
	 */
	public int verificationWlTypeName(String fid, String fname, String fstatus) {
		// A null fid is bound as an empty string so that the fid<> condition always has a value.
		// With a real fid, the type being renamed is not counted against itself.
		Object count = session.createQuery("select count(fid) from WfType where isDel=false and fstatus=:fstatus"
				+ " and fname=:fname and fid<>:fid").setInteger("fstatus", Integer.parseInt(fstatus))
				.setString("fname", fname).setString("fid", StringUtils.defaultString(fid)).uniqueResult();
		return count == null ? 0 : Integer.parseInt(count.toString());
	}

	/**
	 * 未删除模板的查询: draft 为 true 时只取尚未测试启用(isUsed 为 false)的草稿, fstatus 为 null 时不限状态;
	 * caption 模糊匹配, wfType 为类型 id, 空值不作条件
	 */
	private Query moduleQuery(String select, String caption, String wfType, String fstatus, boolean draft,
			String order) {
		StringBuffer hql = new StringBuffer(select).append("from WfModule where isDel=false");
		if (draft) {
			hql.append(" and isUsed=false");
		}
		if (fstatus != null) {
			hql.append(" and fstatus=:fstatus");
		}
		if (StringUtils.isNotBlank(caption)) {
			hql.append(" and caption like :caption");
		}
		if (StringUtils.isNotBlank(wfType)) {
			hql.append(" and typeId=:typeId");
		}
		hql.append(order);
		Query query = session.createQuery(hql.toString());
		if (fstatus != null) {
			query.setInteger("fstatus", Integer.parseInt(fstatus));
		}
		if (StringUtils.isNotBlank(caption)) {
			query.setString("caption", "%" + caption.trim() + "%");
		}
		if (StringUtils.isNotBlank(wfType)) {
			query.setString("typeId", wfType);
		}
		return query;
	}

	public int getWfModulesCount(String caption, String wfType, String fstatus, boolean draft) {
		Object count = moduleQuery("select count(fid) ", caption, wfType, fstatus, draft, "").uniqueResult();
		return count == null ? 0 : Integer.parseInt(count.toString());
	}

	/**
	 * @param sortName 排序的属性(caption、fmemo、page、typeId、builder), 其他值按标题
	 * @param startRow 起始行, null 时取全部
	 */
	@SuppressWarnings("unchecked")
	public List<WfModule> getWfModules(String caption, String wfType, String sortName, String sortType,
			Integer startRow, String fstatus, boolean draft) {
		// Only the listed property names can reach the ORDER BY, and anything else, including
		// null, sorts by caption. Any sortType other than asc, compared without regard to case,
		// sorts descending.
		String order = StringUtils.equalsIgnoreCase(sortType, "asc") ? " asc" : " desc";
		String[] names = { "caption", "fmemo", "page", "typeId", "builder" };
		String column = "caption";
		for (String name : names) {
			if (name.equals(sortName)) {
				column = name;
			}
		}
		Query query = moduleQuery("", caption, wfType, fstatus, draft, " order by " + column + order);
		if (startRow != null) {
			// With a start row, at most PAGE_SIZE rows come back, so startRow 20 gives rows 21 to
			// 30. Without a start row, every match is returned.
			query.setFirstResult(startRow.intValue()).setMaxResults(PAGE_SIZE);
		}
		return query.list();
	}

	@SuppressWarnings("unchecked")
	public List<WfAnswer> getWfAnswer() {
		return session.createQuery("from WfAnswer order by itemtitle").list();
	}

	public void delWfAnswer() {
		// The bulk HQL delete runs directly in the database and removes every WfAnswer row; it
		// does not change objects already loaded in the session.
		session.createQuery("delete WfAnswer").executeUpdate();
	}
}
