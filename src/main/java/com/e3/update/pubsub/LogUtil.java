package com.e3.update.pubsub;

/**
 * 日志工具：getErrorStream 同 com.e3.utils.LogUtil
 */
public class LogUtil extends com.e3.utils.LogUtil {
}
