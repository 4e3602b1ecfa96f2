/*
 * Computes page numbers from a result count, a page size and the requested page text.
 */
package com.e3.pubsub;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.math.NumberUtils;

/**
 * 分页信息: 页号从 1 开始, 空的、非数字的或小于 1 的页号视为第 1 页
 */
public class PaginationInfo {
	private final int resultCount;
	private final int rowCount;
	private final int pageIndex;
	private final int pageCount;

	public PaginationInfo(HttpServletRequest request, int resultCount, int rowCount, String page) {
		this.resultCount = resultCount;
		this.rowCount = rowCount;
		this.pageIndex = Math.max(1, NumberUtils.toInt(page, 1));
		// Ceiling division: 25 results at 10 rows gives (25 + 9) / 10 = 3 pages; zero results, or
		// a page size of 0 or less, gives 1 page.
		this.pageCount = rowCount > 0 ? Math.max(1, (resultCount + rowCount - 1) / rowCount) : 1;
	}

	public int getResultCount() {
		return resultCount;
	}

	public int getRowCount() {
		return rowCount;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public int getPageCount() {
		return pageCount;
	}

	/**
	 * pageIndex is not capped by pageCount, so a request for page 5 of 3 reports 3 as the next
	 * page.
	 */
	public int getNextPageIndex() {
		return Math.min(pageIndex + 1, pageCount);
	}

	public int getPrevPageIndex() {
		return Math.max(pageIndex - 1, 1);
	}
}
