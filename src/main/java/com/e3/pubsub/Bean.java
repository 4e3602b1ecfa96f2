/*
 * Wraps one DynaBean so callers can set its properties by name as text; the entity is fixed at
 * construction.
 */
package com.e3.pubsub;

import org.apache.commons.beanutils.DynaBean;

/**
 * 一行数据: 由 BeanWrapper 按其属性名建立的 DynaBean
 */
public class Bean {
	private final DynaBean entity;

	public Bean(DynaBean entity) {
		this.entity = entity;
	}

	public DynaBean getEntity() {
		return entity;
	}

	public void setString(String property, String value) {
		entity.set(property, value);
	}
}
