/*
 * Serialises one table as datasetName plus a datas array of rows. pageInfo and sort keys are added
 * only when they have been set.
 */
package com.e3.json.html;

import com.e3.pubsub.Bean;
import com.e3.pubsub.PaginationInfo;
import com.e3.pubsub.Sort;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 返回给页面的一个表格: 数据集名、行、分页和排序
 */
public class TableValue {
	private String datasetName;
	private List<?> tableDatas = new ArrayList<Object>();
	private PaginationInfo pageInfos;
	private Sort sort;

	public void setDatasetName(String datasetName) {
		this.datasetName = datasetName;
	}

	public void setTableDatas(List<?> tableDatas) {
		this.tableDatas = tableDatas;
	}

	public void setPageInfos(PaginationInfo pageInfos) {
		this.pageInfos = pageInfos;
	}

	public void setSort(Sort sort) {
		this.sort = sort;
	}

	/**
	 * 行是 Bean 时取其 DynaBean, 否则取对象本身的属性
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		json.put("datasetName", datasetName);
		JSONArray rows = new JSONArray();
		// A null list still produces an empty datas array rather than leaving the key out.
		if (tableDatas != null) {
			for (Object row : tableDatas) {
				// Each row is turned into JSON from its bean properties; for a Bean row only
				// getEntity() is converted, not the Bean itself.
				rows.add(JSONObject.fromObject(row instanceof Bean ? ((Bean) row).getEntity() : row));
			}
		}
		json.put("datas", rows);
		if (pageInfos != null) {
			json.put("pageInfo", JSONObject.fromObject(pageInfos));
		}
		if (sort != null) {
			JSONObject s = new JSONObject();
			// Null sort fields become "" so both keys are always present.
			s.put("sortName", sort.getSortName() == null ? "" : sort.getSortName());
			s.put("sortType", sort.getSortType() == null ? "" : sort.getSortType());
			json.put("sort", s);
		}
		return json;
	}
}
