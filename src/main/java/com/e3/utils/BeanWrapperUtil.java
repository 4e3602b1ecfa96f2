/*
 * Builds a BeanWrapper whose dynamic class has one String property per given name, so every bean
 * it creates holds text values only.
 */
package com.e3.utils;

import com.e3.pubsub.BeanWrapper;

import org.apache.commons.beanutils.BasicDynaClass;
import org.apache.commons.beanutils.DynaProperty;

/**
 * 建立 BeanWrapper: 每个属性名一个文本属性的 DynaClass
 */
public class BeanWrapperUtil {

	public static BeanWrapper buildBeanWrapper(String[] propertyNames) {
		DynaProperty[] properties = new DynaProperty[propertyNames.length];
		for (int i = 0; i < propertyNames.length; i++) {
			properties[i] = new DynaProperty(propertyNames[i], String.class);
		}
		return new BeanWrapper(new BasicDynaClass("bean", null, properties));
	}
}
