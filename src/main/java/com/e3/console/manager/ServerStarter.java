/*
 * Drives the lifecycle of the external services and publishes their state through
 * ConsoleConfigure's static status fields, which the monitor reads. start first refuses on a
 * backdated clock or a foreign machine code, then records the usage date and marks each enabled
 * service as starting. It then launches the web server, the mail service, the helper and the SMS
 * service in turn. stop reverses this: it waits for the web port to close, kills the child process
 * trees, and asks the SMS service to stop over a local socket before killing it.
 */
package com.e3.console.manager;

import com.e3.console.ConsoleConfigure;
import com.e3.console.pubsub.ServerUtil;
import com.e3.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 启动和停止各服务（WEB、邮件、SOY信使小助手、短信），并记录各服务状态：
 * 0 已停止，1 启动中，2 已启动，3 启动失败，4 停止中，5 注册信息与本机不符，6 系统日期早于最后使用日期
 */
public class ServerStarter {
	private static Log log = LogFactory.getLog(ServerStarter.class);

	/** 短信服务接收 stop 指令的端口 */
	private static final int SMS_STOP_PORT = 11228;

	/** 最后使用日期的格式，与 ConsoleConfigure.saveInitDate 一致 */
	private static final String DATE_FORMAT = "yyyy-MM-dd hh:mm:ss";

	/**
	 * Two minutes, in milliseconds, for the web port to open or close.
	 */
	private static final long WEB_WAIT = 120000;

	/**
	 * One minute, in milliseconds, for the SMS stop port to open.
	 */
	private static final long SMS_WAIT = 60000;

	private static ServerStarter serverStarter;

	/**
	 * Kept only so stop can kill it; start and stop run under the same lock, so the fields are not
	 * changed concurrently.
	 */
	private Process mailProcess;

	private Process soyProcess;

	private Process smsProcess;

	private ServerStarter() {
	}

	public static synchronized ServerStarter getInstance() {
		if (serverStarter == null) {
			serverStarter = new ServerStarter();
		}
		return serverStarter;
	}

	/**
	 * 依次启动WEB服务、邮件服务、SOY信使小助手，smsStrat为真时启动短信服务
	 */
	public synchronized void start() {
		// Both checks return before saveLastDate, so a rejected start never moves the recorded
		// last date forward.
		if (dateIsBack()) {
			ConsoleConfigure.webServerStatus = 6;
			return;
		}
		// E3模式已注册时，注册的机器码须是本机的（T6模式的注册固定为TOA）
		if (ConsoleConfigure.START_MODE_E3.equalsIgnoreCase(ConsoleConfigure.startMode) && ConsoleConfigure.hasRegist
				&& !ServerRegister.getServerRegister().machineNoCheck()) {
			ConsoleConfigure.webServerStatus = 5;
			return;
		}
		saveLastDate();

		// Only the enabled services are marked as starting, so disabled ones keep their current
		// status.
		ConsoleConfigure.webServerStatus = 1;
		if (ConsoleConfigure.mailStart) {
			ConsoleConfigure.mailServerStatus = 1;
		}
		if (ConsoleConfigure.soyStart) {
			ConsoleConfigure.soyServerStatus = 1;
		}
		if (ConsoleConfigure.smsStrat) {
			ConsoleConfigure.smsServerStatus = 1;
		}

		// WEB服务：脚本在后台启动服务器后即返回，以端口开始监听为启动成功
		try {
			// The script returns once the server is running in the background, so success is
			// judged by the port and not by the exit code. A non-numeric webPort throws here and
			// ends as status 3.
			runScript(ConsoleConfigure.startWebUrl).waitFor();
			ConsoleConfigure.webServerStatus = waitListening(Integer.parseInt(ConsoleConfigure.webPort.trim()), true, WEB_WAIT) ? 2 : 3;
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			ConsoleConfigure.webServerStatus = 3;
		}

		if (ConsoleConfigure.mailStart) {
			mailProcess = startProgram(getMailPath());
			ConsoleConfigure.mailServerStatus = mailProcess == null ? 3 : 2;
			if (mailProcess != null) {
				// Flips the status to failed only while it is still 2. stop sets 0 before killing
				// the process, so a deliberate stop is not reported as a failure.
				mailProcess.onExit().thenRun(() -> {
					if (ConsoleConfigure.mailServerStatus == 2) {
						ConsoleConfigure.mailServerStatus = 3;
					}
				});
			}
		}
		if (ConsoleConfigure.soyStart) {
			soyProcess = startProgram(getSoyPath());
			ConsoleConfigure.soyServerStatus = soyProcess == null ? 3 : 2;
			if (soyProcess != null) {
				soyProcess.onExit().thenRun(() -> {
					if (ConsoleConfigure.soyServerStatus == 2) {
						ConsoleConfigure.soyServerStatus = 3;
					}
				});
			}
		}
		if (ConsoleConfigure.smsStrat) {
			// Runs last and can block for up to SMS_WAIT while the stop port is polled.
			ConsoleConfigure.smsServerStatus = startSms() ? 2 : 3;
		}
	}

	/**
	 * 停止全部服务
	 */
	public synchronized void stop() {
		// Status 4 stays set for the whole wait below.
		ConsoleConfigure.webServerStatus = 4;
		try {
			runScript(ConsoleConfigure.stopWebUrl).waitFor();
			// The result is ignored: after a timeout the status still becomes 0.
			waitListening(Integer.parseInt(ConsoleConfigure.webPort.trim()), false, WEB_WAIT);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		ConsoleConfigure.webServerStatus = 0;

		// Set to 0 before destroy, so the onExit handler from start sees a value other than 2 and
		// leaves it alone.
		ConsoleConfigure.mailServerStatus = 0;
		destroy(mailProcess);
		mailProcess = null;
		ConsoleConfigure.soyServerStatus = 0;
		destroy(soyProcess);
		soyProcess = null;

		// When smsProcess is null, the service was not started by this console or has already been
		// stopped, so only its status is reset.
		if (smsProcess != null) {
			ConsoleConfigure.smsServerStatus = 4;
			try {
				Socket socket = new Socket("127.0.0.1", SMS_STOP_PORT);
				try {
					OutputStream os = socket.getOutputStream();
					// The SMS service is asked to stop over its port and given up to ten seconds
					// to exit on its own. destroy then kills whatever is left.
					os.write("stop\n".getBytes(StandardCharsets.UTF_8));
					os.flush();
					smsProcess.waitFor(10, TimeUnit.SECONDS);
				} finally {
					socket.close();
				}
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
			destroy(smsProcess);
			smsProcess = null;
		}
		ConsoleConfigure.smsServerStatus = 0;
	}

	/**
	 * 系统日期是否早于记录的最后使用日期；记录的日期无法识别时同样拒绝启动
	 */
	private boolean dateIsBack() {
		// With no recorded date, as on a first start, the start is always allowed.
		if (StringUtils.isBlank(ConsoleConfigure.lastDate)) {
			return false;
		}
		try {
			// Example: lastDate "2030-01-01 10:00:00" with the clock set earlier than that returns
			// true, and start sets status 6.
			return new Date().before(new SimpleDateFormat(DATE_FORMAT).parse(ConsoleConfigure.lastDate));
		} catch (Exception e) {
			log.error("最后使用日期无法识别:" + ConsoleConfigure.lastDate);
			return true;
		}
	}

	/**
	 * 记录本次使用日期（config.properties 和 serverextra.xml）
	 */
	private void saveLastDate() {
		// This value is written into both config.properties and serverextra.xml, so the next
		// dateIsBack reads it back.
		ConsoleConfigure.lastDate = ServerUtil.format(new Date(), DATE_FORMAT);
		try {
			ConsoleConfigure.getInstance().saveConf();
			// The second store is written only after an init date exists, that is, once firstRun
			// has completed.
			if (ConsoleConfigure.initDate != null) {
				ConsoleConfigure.getInstance().saveInitDate(ConsoleConfigure.initDate, ConsoleConfigure.lastDate);
			}
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
	}

	private Process runScript(String script) throws IOException {
		// Runs through cmd.exe, so it works on Windows only. The child shares the console's stdout
		// and stderr.
		return new ProcessBuilder("cmd.exe", "/c", script).inheritIO().start();
	}

	/**
	 * 启动外部程序，一秒后仍在运行即为启动成功
	 */
	private Process startProgram(String path) {
		try {
			Process p = runScript(path);
			// waitFor returns false on timeout, meaning the process is still alive after one
			// second. A process that exits within that second counts as a failed start.
			if (!p.waitFor(1, TimeUnit.SECONDS)) {
				return p;
			}
			log.error("程序启动后即退出:" + path);
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return null;
	}

	/**
	 * 以 -Dsmsbasehome 启动短信服务，以 stop 端口开始监听为启动成功
	 */
	private boolean startSms() {
		// Builds home/tomcat/webapps/ROOT/WEB-INF, the same web application whose classes and lib
		// directory form the classpath.
		String web = new StringBuffer().append(ConsoleConfigure.home).append(File.separator).append("tomcat").append(File.separator)
				.append("webapps").append(File.separator).append("ROOT").append(File.separator).append("WEB-INF").toString();
		String cp = web + File.separator + "classes" + File.pathSeparator + web + File.separator + "lib" + File.separator + "*";
		// Uses the console's own JRE, so the SMS service runs on the same Java version.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		try {
			ProcessBuilder pb = new ProcessBuilder(java, "-Dsmsbasehome=" + ConsoleConfigure.home, "-cp", cp, "com.sms.model.control.SmsService");
			// 非标准名称的串口(如短信猫的 pty)要由 gnu.io.rxtx.SerialPorts 告诉 RXTX, 控制台有则传给短信服务
			if (System.getProperty("gnu.io.rxtx.SerialPorts") != null) {
				// Inserted at index 1, after the java executable, because JVM options must come
				// before -cp and the main class.
				pb.command().add(1, "-Dgnu.io.rxtx.SerialPorts=" + System.getProperty("gnu.io.rxtx.SerialPorts"));
			}
			smsProcess = pb.inheritIO().start();
			long end = System.currentTimeMillis() + SMS_WAIT;
			// The loop ends early if the process dies, so a crash fails at once instead of waiting
			// out the full minute.
			while (System.currentTimeMillis() < end && smsProcess.isAlive()) {
				if (isListening(SMS_STOP_PORT)) {
					return true;
				}
				Thread.sleep(500);
			}
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		// Every failure path, timeout, early exit or exception, comes here; the process is killed
		// and the field is cleared.
		destroy(smsProcess);
		smsProcess = null;
		return false;
	}

	private String getMailPath() {
		return ConsoleConfigure.home + File.separator + "mail" + File.separator + "mailserver.cmd";
	}

	private String getSoyPath() {
		return ConsoleConfigure.home + File.separator + "soy" + File.separator + "soyhelper.cmd";
	}

	private static void destroy(Process p) {
		if (p != null) {
			// Descendants are killed first, because the direct child is cmd.exe and killing it
			// alone would leave the real program running.
			p.descendants().forEach(ProcessHandle::destroy);
			p.destroy();
		}
	}

	private static boolean isListening(int port) {
		Socket socket = new Socket();
		try {
			// Each probe waits up to one second to connect; a refused connection fails at once.
			socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 等到端口开始（up为真）或停止监听，超时返回false
	 */
	private static boolean waitListening(int port, boolean up, long timeout) throws InterruptedException {
		// Polls every half second. Example: with timeout 120000, about 240 probes are made before
		// giving up.
		long end = System.currentTimeMillis() + timeout;
		while (System.currentTimeMillis() < end) {
			if (isListening(port) == up) {
				return true;
			}
			Thread.sleep(500);
		}
		return false;
	}
}
