/*
 * Reads the rows and the workflow instance in one short-lived thread session, closes it, then
 * builds a DynaForm. Stored fields come first in fid order, followed by the three derived entries.
 */
package com.e3.dynaform.mini;

import com.e3.Constants;
import com.e3.db.E3HibernateUtil;
import com.e3.dynaform.DynaForm;
import com.e3.model.hr.HrCache;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.WfInstance;
import com.e3.utils.CommonUtils;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;

/**
 * 读取流程实例中保存的表单数据: FORM_DATA 中该实例、该表单的各字段值(一字段一行),
 * 另加发起人 createrId、发起人的部门 createrUnitId 与发起时间“创建时间”
 */
public class MiniDynaFormHandler {

	/**
	 * @return 实例 instanceId 在表单 formId 中保存的数据, 没有保存过为 null
	 */
	@SuppressWarnings("unchecked")
	public DynaForm find(String instanceId, String formId) {
		List<Object[]> rows;
		WfInstance instance;
		try {
			Session session = E3HibernateUtil.getSession();
			rows = session.createSQLQuery(
					"select fieldName, fieldValue from FORM_DATA where instanceId=? and formId=? order by fid")
					.setString(0, instanceId).setString(1, formId).list();
			// Loaded in the same session before it closes; afterwards only the creator id and
			// create date are read from it.
			instance = (WfInstance) session.get(WfInstance.class, instanceId);
		} finally {
			E3HibernateUtil.closeSession();
		}
		// Only an empty row list gives null. A missing instance still yields a form, just with
		// blank creator fields and time.
		if (rows.isEmpty()) {
			return null;
		}
		DynaForm form = new DynaForm();
		for (Object[] row : rows) {
			// Null values are stored as "". A repeated field name overwrites the earlier value but
			// keeps its first position in the LinkedHashMap.
			form.getValueMaps().put(String.valueOf(row[0]), StringUtils.defaultString((String) row[1]));
		}
		String createrId = instance == null ? "" : StringUtils.defaultString(instance.getCreaterId());
		String unitId = "";
		// Looks up "" when there is no instance. The first unit in the user's unit collection is
		// used, and an unknown user or one with no units gives "".
		HrUser creater = HrCache.getInstance().getUser(createrId);
		if (creater != null && !creater.getUnits().isEmpty()) {
			unitId = creater.getUnits().iterator().next().getFid();
		}
		// Put after the stored fields, so a stored field with one of these names is overwritten by
		// the derived value.
		form.getValueMaps().put("createrId", createrId);
		form.getValueMaps().put("createrUnitId", unitId);
		form.getValueMaps().put("创建时间",
				instance == null ? "" : CommonUtils.format(instance.getCreateDate(), Constants.simpleDateFormate[1]));
		return form;
	}
}
