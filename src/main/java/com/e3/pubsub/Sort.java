/*
 * Holds the requested sort column and direction. Its static helper sorts a copy of a list of
 * DynaBeans by one property and returns one slice of it as a page.
 */
package com.e3.pubsub;

import java.math.BigDecimal;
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
	 * 按属性 sortName 排序, 两值都是数字时按数值, 否则按文本(sortType 为 desc 时倒序, 空值及没有该属性的在前), 返回第 start 到 end(不含)行
	 */
	public static List<DynaBean> sort(List<DynaBean> beans, final String sortName, String sortType,
			int start, int end) {
		// Sorting a copy leaves the caller's list in its original order; a blank sortName skips
		// sorting and only slices.
		List<DynaBean> sorted = new ArrayList<DynaBean>(beans);
		if (StringUtils.isNotBlank(sortName)) {
			Comparator<DynaBean> comparator = new Comparator<DynaBean>() {
				public int compare(DynaBean a, DynaBean b) {
					Object va = value(a, sortName);
					Object vb = value(b, sortName);
					if (va == null || vb == null) {
						// Nulls compare below any value, so ascending order puts them first;
						// reverseOrder flips this too, so with desc they come last.
						return va == null ? (vb == null ? 0 : -1) : 1;
					}
					BigDecimal na = number(va), nb = number(vb);
					if (na != null && nb != null) {
						return na.compareTo(nb);
					}
					// Text order applies when either side is not a number, so "10" against "9"
					// compares as 10 > 9, but "10" against "a" compares by characters.
					return va.toString().compareTo(vb.toString());
				}
			};
			Collections.sort(sorted, "desc".equalsIgnoreCase(sortType)
					? Collections.reverseOrder(comparator) : comparator);
		}
		// Bounds are clamped to the list: with 10 rows, start -5 and end 3 give rows 0 to 2, and
		// start 8 with end 2 gives an empty list.
		int from = Math.min(Math.max(start, 0), sorted.size());
		int to = Math.min(Math.max(end, from), sorted.size());
		return new ArrayList<DynaBean>(sorted.subList(from, to));
	}

	/** @return 属性 name 的值, bean 没有该属性时为 null */
	private static Object value(DynaBean bean, String name) {
		return bean.getDynaClass().getDynaProperty(name) == null ? null : bean.get(name);
	}

	/** @return 值作为数字, 不是数字时为 null */
	private static BigDecimal number(Object value) {
		try {
			return new BigDecimal(value.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
