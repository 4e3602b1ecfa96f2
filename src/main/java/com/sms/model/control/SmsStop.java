package com.sms.model.control;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class SmsStop {
    private static final Log log = LogFactory.getLog(SmsStop.class);
    private static SmsStop smsStop;
    private IoAcceptor acceptor = new NioSocketAcceptor();
    private final static String STOP_INFO = "stop sms success";

    private SmsStop() {
        // The text-line codec splits input at line ends and delivers each line as a String without
        // the terminator, which lets messageReceived compare it with "stop".
        acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new TextLineCodecFactory(Charset.forName("UTF-8"))));
        // 停止后立即重启时端口仍有 TIME_WAIT 连接, 允许重用地址
        ((NioSocketAcceptor) acceptor).setReuseAddress(true);
    }

    public static SmsStop getInstance() {
        if (smsStop == null) {
            smsStop = new SmsStop();
        }
        return smsStop;
    }

    public void listening() throws Exception {
        IoHandler handler = new IoHandler();
        acceptor.setHandler(handler);
        try {
            // The port is bound on all local addresses. The error is logged and rethrown so
            // startup fails instead of running without a stop port.
            acceptor.bind(new InetSocketAddress(11228));
        } catch (Exception e) {
            log.error("Create 11228 Port  Error，未能打开端口");
            throw e;
        }
    }

    /**
     * Always returns true, so every accepted stop request is answered and leads to exit.
     */
    public boolean stopping() {
        return true;
    }

    public void stopped() {
        log.info("Sms stopped");
        System.exit(-1);
    }

    private class IoHandler extends IoHandlerAdapter {

        public void sessionOpened(IoSession session) throws Exception {
            log.debug("建立连接:" + session.getRemoteAddress());
        }

        public void messageReceived(IoSession session, Object message) throws Exception {
            log.debug("recive message");
            // 远程地址形如 "/127.0.0.1:port"，仅接受本机发来的 stop 指令
            if (session.getRemoteAddress().toString().indexOf("127.0.0.1") == 1 && message.equals("stop")) {
                log.debug("recive 127.0.0.1 message for stop");
                if (stopping()) {
                    session.write(STOP_INFO);
                }
            }
        }

        public void messageSent(IoSession session, Object message) throws Exception {
            // The handler writes only STOP_INFO, so each completed write is the stop reply.
            // stopped() runs after it whatever the message is.
            if (STOP_INFO.equals(message)) {
                log.debug("begin to stop Sms server........");
            }
            stopped();
        }

    }
}
