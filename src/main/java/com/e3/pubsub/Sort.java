package com.e3.pubsub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.lang.StringUtils;

/**
 * 表格排序: 列名 sortName 与方向 sortType (asc/desc), 初值取自请求参数
 */
public class Sort {
	private String sortName;
	private String sortType;

	public Sort(HttpServletRequest request) {
		this.sortName = request.getParameter("sortName");
		this.sortType = request.getParameter("sortType");
	}

	public String getSortName() {
		return sortName;
	}

	public void setSortName(String sortName) {
		this.sortName = sortName;
	}

	public String getSortType() {
		return sortType;
	}

	public void setSortType(String sortType) {
		this.sortType = sortType;
	}

	/**
	 * 按属性 sortName 的文本排序(sortType 为 desc 时倒序, 空值在前), 返回第 start 到 end(不含)行
	 */
	public static List<DynaBean> sort(List<DynaBean> beans, final String sortName, String sortType,
			int start, int end) {
		List<DynaBean> sorted = new ArrayList<DynaBean>(beans);
		if (StringUtils.isNotBlank(sortName)) {
			Comparator<DynaBean> comparator = new Comparator<DynaBean>() {
				public int compare(DynaBean a, DynaBean b) {
					Object va = a.get(sortName);
					Object vb = b.get(sortName);
					if (va == null || vb == null) {
						return va == null ? (vb == null ? 0 : -1) : 1;
					}
					return va.toString().compareTo(vb.toString());
				}
			};
			Collections.sort(sorted, "desc".equalsIgnoreCase(sortType)
					? Collections.reverseOrder(comparator) : comparator);
		}
		int from = Math.min(Math.max(start, 0), sorted.size());
		int to = Math.min(Math.max(end, from), sorted.size());
		return new ArrayList<DynaBean>(sorted.subList(from, to));
	}
}
