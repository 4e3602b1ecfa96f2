package com.sms.model.pubsub;

/**
 * 运行时加载 jar 包: 同 com.e3.update.pubsub.ClassLoadUtils
 */
public class ClassLoadUtils extends com.e3.update.pubsub.ClassLoadUtils {
}
