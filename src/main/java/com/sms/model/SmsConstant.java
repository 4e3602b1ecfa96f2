package com.sms.model;

/**
 *
 * 短消息平台环境常量
 */
public class SmsConstant {

    //登录名
    public final static String SMSLOGONNAME="smslogonname";
    //密码
    public final static String SMSPASSWORD="smspassword";
    //业务类型
    public final static String SMSBUSINESSTYPE="smsbusinesstype";
    //企业扩展码
    public final static String SMSCMPYEXTENDCODE="smscmpyextendcode";
    //平台webservice地址
    public final static String SMSWEBSERVICEADDR="smswebserviceaddr";
    //短消息模块分类树根结点
    public final static String EJOA_SMS_CATID="ejoa_sms_catid";

    //短消息模块供应商分类树根结点
    public final static String EJOA_SMS_CATCOM="ejoa_sms_catcom";


    //短消息模块发布频率分类树根结点
    public final static String EJOA_SMS_CATFREQUENCY="ejoa_sms_catfrequency";


    //短消息模块生产商分类树根结点
    public final static String EJOA_SMS_CATPRODUCER="ejoa_sms_catproducer";


    //短消息模块型号分类树根结点
    public final static String EJOA_SMS_CATMODEL="ejoa_sms_catmodel";
}
