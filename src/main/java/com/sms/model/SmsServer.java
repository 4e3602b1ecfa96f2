/*
 * Contract for SMS servers: initialise first, then send and receive messages.
 */
package com.sms.model;

/**
 * 短信服务器接口
 *
 */
public interface SmsServer
{
    public void init() throws Exception;

    /**
     * 发送消息
     */
    public void sendMessage()  throws SmsException;

    public void receiveMessage() throws SmsException;


}
