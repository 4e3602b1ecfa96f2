/*
 * Query helper for workflow instances over a session supplied by the caller. searchQuery builds
 * one HQL string plus a list of positional values, so searchWorkflow and searchWorkflowCount
 * filter identically and differ only in select, order and row window. appendDayRange and
 * createQuery are package-level helpers that FlowFormProxy reuses for its form search.
 */
package com.e3.model.workflow;

import com.e3.db.ProxyDao;
import com.e3.orm.e3.WfInstance;
import com.e3.pubsub.Sort;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * 流程实例 Dao。会话由调用者传入并负责关闭。
 */
public class WorkflowDao extends ProxyDao {

	public WorkflowDao(Session session) {
		super(session);
	}

	/**
	 * 未删除(fstatus 不为 -1)流程实例的查询。userId 不为 null 时只取该人发起或送交该人的流程;
	 * sendUser 为发起人、recieverUser 为接收人的姓名(模糊匹配), fname 为流程名称(模糊匹配), state 非 0 时为流程状态,
	 * startDate/endDate(yyyy-MM-dd) 为发起日期的起止(含当天); 空值不作条件
	 */
	private Query searchQuery(String select, String userId, String sendUser, String recieverUser, String fname,
			String startDate, String endDate, int state, String order) throws Exception {
		StringBuffer hql = new StringBuffer(select).append("from WfInstance i where i.fstatus<>-1");
		List<Object> values = new ArrayList<Object>();
		if (userId != null) {
			// The user id is matched as a substring of receiverIds, so the user counts as a
			// receiver whenever that id text appears anywhere in the field.
			hql.append(" and (i.createrId=? or i.receiverIds like ?)");
			values.add(userId);
			values.add("%" + userId + "%");
		}
		if (StringUtils.isNotBlank(sendUser)) {
			hql.append(" and i.createrId in (select u.fid from HrUser u where u.fname like ?)");
			values.add("%" + sendUser.trim() + "%");
		}
		if (StringUtils.isNotBlank(recieverUser)) {
			// A receiver name matches when any HrUser whose name contains the text has an id that
			// appears inside receiverIds.
			hql.append(" and exists (select u.fid from HrUser u where u.fname like ?"
					+ " and i.receiverIds like concat('%', u.fid, '%'))");
			values.add("%" + recieverUser.trim() + "%");
		}
		if (StringUtils.isNotBlank(fname)) {
			hql.append(" and i.fname like ?");
			values.add("%" + fname + "%");
		}
		// A state of 0 means any state; instances with fstatus -1 are already excluded above.
		if (state != 0) {
			hql.append(" and i.fstatus=?");
			values.add(Integer.valueOf(state));
		}
		appendDayRange(hql, values, "i.createDate", startDate, endDate);
		return createQuery(session, hql.append(order), values);
	}

	/**
	 * 日期列 column 在 beginDate 到 endDate(yyyy-MM-dd, 含当天)之间的条件, 空值不作条件
	 */
	static void appendDayRange(StringBuffer hql, List<Object> values, String column, String beginDate, String endDate)
			throws ParseException {
		// A new SimpleDateFormat is made for each call because that class is not thread-safe.
		// parse throws ParseException on text that is not yyyy-MM-dd.
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		if (StringUtils.isNotBlank(beginDate)) {
			hql.append(" and ").append(column).append(">=?");
			values.add(day.parse(beginDate));
		}
		if (StringUtils.isNotBlank(endDate)) {
			Calendar next = Calendar.getInstance();
			next.setTime(day.parse(endDate));
			// The end bound is midnight of the next day with a strict <, so every time on endDate
			// itself is included. A begin and end on the same day select that whole day.
			next.add(Calendar.DATE, 1);
			hql.append(" and ").append(column).append("<?");
			values.add(next.getTime());
		}
	}

	/**
	 * @return 按顺序绑定了 values 的查询
	 */
	static Query createQuery(Session session, StringBuffer hql, List<Object> values) {
		// Parameters are bound by index from 0 in list order, so each "?" in hql must be appended
		// in the same order as its value.
		Query query = session.createQuery(hql.toString());
		for (int i = 0; i < values.size(); i++) {
			query.setParameter(i, values.get(i));
		}
		return query;
	}

	/**
	 * @param sort 按 fname、createDate 或 fstatus(workflowStauts、action 亦为状态), 其他按发起时间
	 */
	@SuppressWarnings("unchecked")
	public List<WfInstance> searchWorkflow(String userId, String sendUser, String recieverUser, String fname,
			String startDate, String endDate, int startRow, int maxRow, Sort sort, int state) throws Exception {
		String column = "createDate";
		if ("fname".equals(sort.getSortName())) {
			column = "fname";
		} else if (StringUtils.indexOfAny(sort.getSortName(), new String[] { "fstatus", "workflowStauts", "action" }) == 0) {
			column = "fstatus";
		}
		String order = " order by i." + column + ("asc".equalsIgnoreCase(sort.getSortType()) ? " asc" : " desc");
		return searchQuery("select i ", userId, sendUser, recieverUser, fname, startDate, endDate, state, order)
				.setFirstResult(startRow).setMaxResults(maxRow).list();
	}

	public int searchWorkflowCount(String userId, String sendUser, String recieverUser, String fname,
			String startDate, String endDate, int state) throws Exception {
		Object count = searchQuery("select count(i.fid) ", userId, sendUser, recieverUser, fname, startDate,
				endDate, state, "").uniqueResult();
		return count == null ? 0 : Integer.parseInt(count.toString());
	}

	/**
	 * 查询统计用: 用表单 formId 的流程模板发起的未删除实例。userId 不为空时只取其发起的, unitIds 不为空时只取
	 * 这些部门的人发起的, beginDate/endDate(yyyy-MM-dd) 为发起日期的起止(含当天); 按发起时间排
	 */
	@SuppressWarnings("unchecked")
	public List<WfInstance> searchWorkflowToSearchSet(String formId, String userId, String[] unitIds,
			String beginDate, String endDate) throws Exception {
		StringBuffer hql = new StringBuffer("from WfInstance i where i.fstatus<>-1")
				.append(" and i.wfDefId in (select m.fid from WfModule m where m.page=?)");
		List<Object> values = new ArrayList<Object>();
		values.add(formId);
		if (StringUtils.isNotBlank(userId)) {
			hql.append(" and i.createrId=?");
			values.add(userId);
		}
		if (unitIds != null && unitIds.length > 0) {
			// One "?" is written per unit id, so three ids give "n.fid in (?,?,?)", and the values
			// are added in the same order.
			hql.append(" and i.createrId in (select u.fid from HrUser u join u.units n where n.fid in (");
			for (int i = 0; i < unitIds.length; i++) {
				hql.append(i > 0 ? ",?" : "?");
				values.add(unitIds[i]);
			}
			hql.append("))");
		}
		appendDayRange(hql, values, "i.createDate", beginDate, endDate);
		return createQuery(session, hql.append(" order by i.createDate"), values).list();
	}
}
