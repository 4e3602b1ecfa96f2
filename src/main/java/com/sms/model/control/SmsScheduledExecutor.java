/*
 * A periodic job checks sms_base for unsent messages through SmsDao. Only when at least one exists
 * does it call init and then sendMessage on the SmsServer passed in. startSchedule runs this job
 * on a single-thread scheduler, starting at once.
 */
package com.sms.model.control;

import com.e3.orm.e3.SmsBase;
import com.e3.utils.LogUtil;
import com.sms.model.SmsServer;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 定时任务：每次执行时如有未发送的短信，则初始化短信服务并发送
 */
public class SmsScheduledExecutor implements Runnable{

	private static final Log log = LogFactory.getLog(SmsScheduledExecutor.class);
	private SmsServer smsServer;
	
		
	public SmsScheduledExecutor(SmsServer smsServer) {
		this.smsServer = smsServer;
	}


	@Override
	public void run() {
		List<SmsBase> listSms = SmsDao.getSmsBases();
		if(listSms!=null&&listSms.size()>0){
			try {
				smsServer.init();
				smsServer.sendMessage();
			} catch (Exception e) {
				// Exceptions are caught here because scheduleAtFixedRate cancels all later runs
				// once a run throws.
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
	}
	
	/**
	 * @param periodNumber 执行间隔时间（秒）
	 */
	public static void startSchedule(int periodNumber, SmsServer smsServer) {
		
		// With a single thread, runs never overlap; a run that outlasts the period delays the next
		// one.
		ScheduledExecutorService service = Executors.newScheduledThreadPool(1);
		//以固定间隔执行任务，首次立即执行
		//periodNumber：单位由后面的参数定
		//TimeUnit.SECONDS 指定单位：秒
		service.scheduleAtFixedRate(new SmsScheduledExecutor(smsServer), 0, periodNumber, TimeUnit.SECONDS);
	}
}
