/*
 * Each getBean call builds a new empty DynaBean from the one shared DynaClass and wraps it in a
 * Bean.
 */
package com.e3.pubsub;

import org.apache.commons.beanutils.DynaClass;

/**
 * 一组同属性的 Bean 的生成器
 */
public class BeanWrapper {
	private final DynaClass dynaClass;

	public BeanWrapper(DynaClass dynaClass) {
		this.dynaClass = dynaClass;
	}

	public Bean getBean(String name) throws Exception {
		return new Bean(dynaClass.newInstance());
	}
}
