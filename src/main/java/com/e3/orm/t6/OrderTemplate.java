/*
 * Holds a template's header item list and body item list.
 */
package com.e3.orm.t6;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * T6 单据模板: 表头项与表体项
 */
public class OrderTemplate implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Both lists start empty, and the getters hand back the stored lists themselves, so callers
	 * add items in place; a setter replaces the reference with the list it is given.
	 */
	private List<MainItem> mainItems = new ArrayList<MainItem>();
	private List<DetailItem> detailItems = new ArrayList<DetailItem>();

	public List<MainItem> getMainItems() {
		return mainItems;
	}

	public void setMainItems(List<MainItem> mainItems) {
		this.mainItems = mainItems;
	}

	public List<DetailItem> getDetailItems() {
		return detailItems;
	}

	public void setDetailItems(List<DetailItem> detailItems) {
		this.detailItems = detailItems;
	}
}
