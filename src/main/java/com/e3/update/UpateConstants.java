/*
 * Holds the fixed names and codes shared by the update code, plus the one mutable home path.
 */
package com.e3.update;

/**
 * 更新常量
 * 
 */
public class UpateConstants {

	/**
	 * Install home; when empty, UpdateConfigure.getInstance fills it from the parent of the
	 * working directory.
	 */
	public static String E3HOME;

	/**
	 * 单个更新
	 */
	public final static String UPDATE_TYPE = "single";

	/**
	 * 升级.jar加载
	 */
	public final static String[] UPGRADE_LOADJAR = { "commons-io-1.4.jar",
			"jdom-1.0.jar", "dom4j-1.6.1.jar", "httpcore-4.2.1.jar",
			"commons-lang-2.4.jar", "httpclient-4.2.1.jar",
			"httpclient-cache-4.2.1.jar", "httpmime-4.2.1.jar", "ant.jar",
			"e3.jar", "jaybird-full-2.1.6.jar", "xfire-core-1.2.6.jar",
			"wsdl4j-1.6.1.jar", "xfire-aegis-1.2.6.jar",
			"xfire-annotations-1.2.6.jar", "xfire-java5-1.2.6.jar",
			"xfire-jaxb2-1.2.6.jar", "xfire-jaxws-1.2.6.jar",
			"xfire-jsr181-api-1.0-M1.jar", "xfire-spring-1.2.6.jar",
			"XmlSchema-1.1.jar", "commons-httpclient-3.0.jar",
			"commons-codec-1.3.jar" };

	/**
	 * Status values are plain strings, so callers must compare them with equals rather than ==.
	 */
	public static final String SUCCESS_STATUS = "success";
	public static final String FAIL_STATUS = "failed";
	public static final String EQUAL_STATUS = "equal";
	
	/**
	 * Download results are coded as numeric strings: zero for success, negatives for the failure
	 * kinds below.
	 */
	public static final String DOWN_STATUS_SUCCESS = "0";
	public static final String DOWN_STATUS_FAILED = "-1";
	public static final String DOWN_STATUS_NOTEXIST = "-2";
	public static final String DOWN_STATUS_INPUTERROR = "-3";

	/**
	 * 升级弹框样式：1-提示框；2-进度条
	 */
	public static final String POPUP_TYPE_INFO = "1";
	public static final String POPUP_TYPE_BAR = "2";

}
