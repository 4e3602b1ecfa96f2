/*
 * Runs Hibernate HQL reads and bulk deletes over advance form records: field definitions, rights
 * groups, rights and form base rows, through the session inherited from ProxyDao. The paged form
 * search builds its HQL in getFormQueryHql and then binds values in setFormQueryParameters. The
 * two count methods build the same filters inline and reuse that binder. A placeholder is written
 * and bound only under the same isNotEmpty test, so the builders and the binder must change
 * together.
 */
package com.e3.manage.form;

import com.e3.db.ProxyDao;
import com.e3.orm.e3.AdvanceFormBase;
import com.e3.orm.e3.AdvanceFormField;
import com.e3.orm.e3.AdvanceFormRights;
import com.e3.orm.e3.AdvanceFormRightsGroup;
import com.e3.pubsub.Sort;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;

public class AdvanceFormDao extends ProxyDao {
	public AdvanceFormDao(Session session) {
		super(session);
	}
	
	/**
	 * Results are sorted by the orderBy property, so callers get the form's fields in that stored
	 * order.
	 */
	public List<AdvanceFormField> getAdvanceFormFieldListByFormId(String formId) throws Exception{
		String hql = "from AdvanceFormField where formId = :formId order by orderBy ";
		Query query = session.createQuery(hql);
		query.setString("formId", formId);
		return query.list();
	}
	
	public List<AdvanceFormRightsGroup> getAdvanceFormRightsGroupList(String formId) throws Exception{
		String hql = "from AdvanceFormRightsGroup where formId = :formId order by builddate";
		Query query = session.createQuery(hql);
		query.setString("formId", formId);
		return query.list();
	}
	
	/**
	 * A null groupId returns every right of the form; an empty string is not null, so it still
	 * filters on groupId equal to "".
	 */
	public List<AdvanceFormRights> getAdvanceFormRightsList(String formId, String groupId) throws Exception{
		String hql = "from AdvanceFormRights where formId = :formId";
		if(groupId != null)	hql += " and groupId =:groupId";
		Query query = session.createQuery(hql);
		query.setString("formId", formId);
		if(groupId != null)	query.setString("groupId", groupId);
		return query.list();
	}
	
	/**
	 * Unlike the paged search, this applies no filter beyond isDel=0 and no ordering.
	 */
	public List<AdvanceFormBase> getAdvanceFormList() throws Exception {
		String hql = "from AdvanceFormBase where isDel=0";
		Query query = session.createQuery(hql);
		return query.list();
	}
	
	/**
	 * 取得表单数据：分页
	 */
	public List<AdvanceFormBase> getAdvanceFormBaseList(String catalogId, String fname, int ftype, String builder, String startDate, String endDate, int startRow, int maxRow, Sort sort) {
		List<AdvanceFormBase> formBaseList = new ArrayList<AdvanceFormBase>();
		// The HQL has to be built before binding, because the binder only fills placeholders that
		// the builder emitted for the same non-empty arguments.
		StringBuffer hql = getFormQueryHql(catalogId, fname, ftype, builder, startDate, endDate, sort);
		Query query = session.createQuery(hql.toString());
		setFormQueryParameters(query, catalogId, fname, builder, startDate, endDate);
		// startRow is a zero-based offset and maxRow is the page size; for example, startRow 20
		// with maxRow 10 returns result rows 20 to 29.
		query.setFirstResult(startRow);
		query.setMaxResults(maxRow);
		formBaseList = query.list();
		return formBaseList;
	}
	
	private StringBuffer getFormQueryHql(String catalogId, String fname, int ftype, String builder, String startDate, String endDate, Sort sort){
		StringBuffer hql = new StringBuffer("from AdvanceFormBase where isDel=0 ");
		if (StringUtils.isNotEmpty(catalogId)){
			hql.append(" and catalogId=:catalogId ");
		}
		// ftype is concatenated as an int rather than bound, and 0 means no type filter.
		if(ftype != 0){
			hql.append(" and ftype = "+ftype);
		}
		if (StringUtils.isNotEmpty(fname)){
			hql.append(" and fname like :fname ");
		}
		if (StringUtils.isNotEmpty(builder)){
			hql.append(" and builder =:builder ");
		}
		// If both dates are given, the range is inclusive. If only one is given, the matching
		// open-ended bound is used. If neither is given, no date clause is added.
		if (StringUtils.isNotEmpty(startDate) && StringUtils.isNotEmpty(endDate)){
			hql.append(" and( (builderDate>=:startDate and builderDate<=:endDate)) ");
		}else if (StringUtils.isEmpty(endDate) && StringUtils.isNotEmpty(startDate)){
			hql.append(" and builderDate>=:startDate ");
		}else if (StringUtils.isEmpty(startDate) && StringUtils.isNotEmpty(endDate)){
			hql.append(" and builderDate<=:endDate ");
		}
		// sort must be non-null. The sort name is appended to the HQL only when isPropertyPath
		// accepts it; otherwise no order by clause is written.
		String sortName = sort.getSortName();
		if (isPropertyPath(sortName)) {
			hql.append(" order by ").append(sortName).append(" ");
			// A null sort type becomes "null" through String.valueOf, fails the asc/desc check,
			// and leaves the direction to the database default.
			String sortType = StringUtils.trimToEmpty(String.valueOf(sort.getSortType()));
			if ("asc".equalsIgnoreCase(sortType) || "desc".equalsIgnoreCase(sortType)) {
				hql.append(sortType);
			}
		}
		return hql;
	}
	
	private static boolean isPropertyPath(String name) {
		if (StringUtils.isEmpty(name)) {
			return false;
		}
		// The -1 limit keeps empty segments, so "a.", ".a" and "a..b" are rejected. "owner.name"
		// passes, while "fname desc" fails on the space.
		for (String part : name.split("\\.", -1)) {
			if (part.length() == 0 || !Character.isJavaIdentifierStart(part.charAt(0))) {
				return false;
			}
			for (int i = 1; i < part.length(); i++) {
				if (!Character.isJavaIdentifierPart(part.charAt(i))) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * 绑定表单查询条件中出现的参数
	 */
	private void setFormQueryParameters(Query query, String catalogId, String fname, String builder, String startDate, String endDate){
		// Each guard mirrors a condition in the HQL builders, so only names present in the query
		// are bound.
		if (StringUtils.isNotEmpty(catalogId)){
			query.setString("catalogId", catalogId);
		}
		if (StringUtils.isNotEmpty(fname)){
			// The fname value is wrapped in % on both sides, so any form whose name contains the
			// text matches.
			query.setString("fname", "%"+fname+"%");
		}
		if (StringUtils.isNotEmpty(builder)){
			query.setString("builder", builder);
		}
		// The dates are padded to the start and end of the day, so the endDate day is included in
		// full when compared with builderDate.
		if (StringUtils.isNotEmpty(startDate)){
			query.setString("startDate", startDate+" 00:00:00");
		}
		if (StringUtils.isNotEmpty(endDate)){
			query.setString("endDate", endDate+" 23:59:59");
		}
	}
	
	/**
	 * These filters match getFormQueryHql without ordering or paging, so the total agrees with the
	 * paged list for the same arguments.
	 */
	public int getAdvanceFormListSearchResultNumber(String catalogId, String fname, int ftype, String builder, String startDate, String endDate) {
		StringBuffer hql = new StringBuffer("select count(fid) from AdvanceFormBase where isDel=0 ");
		if (StringUtils.isNotEmpty(catalogId)){
			hql.append(" and catalogId=:catalogId ");
		}
		if (StringUtils.isNotEmpty(fname)){
			hql.append(" and fname like :fname ");
		}
		if(ftype != 0){
			hql.append(" and ftype = "+ftype);
		}
		if (StringUtils.isNotEmpty(builder)){
			hql.append(" and builder =:builder ");
		}
		if (StringUtils.isNotEmpty(startDate) && StringUtils.isNotEmpty(endDate)){
			hql.append(" and( (builderDate>=:startDate and builderDate<=:endDate)) ");
		}else if (StringUtils.isEmpty(endDate) && StringUtils.isNotEmpty(startDate)){
			hql.append(" and builderDate>=:startDate ");
		}else if (StringUtils.isEmpty(startDate) && StringUtils.isNotEmpty(endDate)){
			hql.append(" and builderDate<=:endDate ");
		}
		Query query = session.createQuery(hql.toString());
		setFormQueryParameters(query, catalogId, fname, builder, startDate, endDate);
		// The count comes back as an object and is parsed from its string form; a null result
		// yields 0.
		Object o = query.uniqueResult();
		if(o!=null){
			return Integer.parseInt(o.toString());
		}else{
			return 0;
		}
	}
	
	/**
	 * 统计正常表单的数量
	 */
	public int getAdvanceFormListNoDelResultNumber(String catalogId, String fname, String builder, String startDate, String endDate, boolean notStop) {
		// This count matches the search count except that it has no ftype equality filter.
		// Instead, notStop drops rows whose ftype is 3.
		StringBuffer hql = new StringBuffer("select count(fid) from AdvanceFormBase where isDel=0 ");
		if (StringUtils.isNotEmpty(catalogId)){
			hql.append(" and catalogId=:catalogId ");
		}
		if (StringUtils.isNotEmpty(fname)){
			hql.append(" and fname like :fname ");
		}
		if(notStop){
			hql.append(" and ftype <> 3 ");
		}
		if (StringUtils.isNotEmpty(builder)){
			hql.append(" and builder =:builder ");
		}
		if (StringUtils.isNotEmpty(startDate) && StringUtils.isNotEmpty(endDate)){
			hql.append(" and( (builderDate>=:startDate and builderDate<=:endDate)) ");
		}else if (StringUtils.isEmpty(endDate) && StringUtils.isNotEmpty(startDate)){
			hql.append(" and builderDate>=:startDate ");
		}else if (StringUtils.isEmpty(startDate) && StringUtils.isNotEmpty(endDate)){
			hql.append(" and builderDate<=:endDate ");
		}
		Query query = session.createQuery(hql.toString());
		setFormQueryParameters(query, catalogId, fname, builder, startDate, endDate);
		Object o = query.uniqueResult();
		if(o!=null){
			return Integer.parseInt(o.toString());
		}else{
			return 0;
		}
	}
	
	
	/**
	 * 删除组
	 */
	public void deleteRightsGroupByGroupId(String groupId){
		// This removes only the group row whose fid equals groupId; its rights rows are deleted
		// separately by deleteRightsByGroupId.
		Query query = session.createQuery("delete AdvanceFormRightsGroup where fid = :groupId");
		query.setString("groupId", groupId);
		query.executeUpdate();
	}

	/**
	 * 根据组ID删除权限
	 */
	public void deleteRightsByGroupId(String groupId) {
		Query query = session.createQuery("delete AdvanceFormRights where groupId = :groupId");
		query.setString("groupId", groupId);
		query.executeUpdate();
	}
	
	/**
	 * 根据表单ID删除表单权限
	 */
	public void deleteRightsByFormId(String formId) {
		// All rights of the form are removed, whatever group they belong to.
		Query query = session.createQuery("delete AdvanceFormRights where formId =:formId");
		query.setString("formId", formId);
		query.executeUpdate();
	}
	

	/**
	 * 删除表单所有字段
	 */
	public void deleteFormFieldByFormId(String formId) {
		Query query = session.createQuery("delete AdvanceFormField where formId = :formId");
		query.setString("formId", formId);
		query.executeUpdate();
	}
	
	public List<AdvanceFormRights> getRightsListByFieldId(String fieldId){
		// The query has no form filter, so every right that references the field is returned.
		return session.createQuery(" from AdvanceFormRights where fieldId=:fieldId").setString("fieldId", fieldId).list();
		
	}

}
