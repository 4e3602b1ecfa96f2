/*
 * Checks console state each time it runs and updates the StarterPanel it was given. It first exits
 * the process when the console is unregistered in the start mode tested at the top. It then stops
 * the server and shows a blocking error dialog when ConsoleConfigure.modified is set. Finally it
 * turns the web, soy, mail and sms status codes into the panel's starting, failed, started or
 * stopped view. A web status of 6 sets modified, so the error dialog appears on the following run.
 */
package com.e3.console.manager;

import com.e3.console.ConsoleConfigure;
import com.e3.console.ui.StarterPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServerMonitor implements Runnable {
	private static Log log = LogFactory.getLog(ServerMonitor.class);

	private final StarterPanel starterPanel;

	public ServerMonitor(StarterPanel starterPanel) {
		this.starterPanel = starterPanel;
	}

	@Override
	public void run() {
		if ((ConsoleConfigure.hasRegist == false)
				&& (ConsoleConfigure.startMode.equalsIgnoreCase("T6"))) {
			// Either answer ends the process with -1; yes first opens a web page through cmd.exe
			// and stops ServerStarter. If exec throws, the process keeps running and the checks
			// below continue.
			int confirm = JOptionPane.showConfirmDialog(null,
					"未检测到注册信息！请访问网站了解注册方式", "注册", JOptionPane.YES_NO_OPTION);
			if (confirm == JOptionPane.YES_OPTION) {
				try {
					Runtime.getRuntime().exec(
							"cmd.exe     /c     start     "
									+ "http://registration.example/ ");
					ServerStarter.getInstance().stop();
					System.exit(-1);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				System.exit(-1);
			}
		}
		if (ConsoleConfigure.modified) {
			try {
				// The server is stopped before the modal dialog, so it stays down while the user
				// chooses; closing the dialog without a button returns and the status checks
				// continue.
				ServerManager.getInstance().stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			JButton jb1 = new JButton("确定");
			JButton jb2 = new JButton("修复检查");
			Object[] MyButtons = { jb1, jb2 };

			jb1.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					System.exit(0);
				}
			});

			// Opens the local error page, stops ServerStarter and exits with -1; if exec throws,
			// the dialog stays open.
			jb2.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent arg0) {
					try {
						Runtime.getRuntime().exec(
								"cmd.exe     /c     start     "
										+ "./1003.html ");
						ServerStarter.getInstance().stop();
						System.exit(-1);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			JOptionPane.showOptionDialog(null, "1003错误：服务器系统日期发生异常，服务无法启动，请联系管理员!",
					"检查错误", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
					null, MyButtons, MyButtons[0]);
		}
		// 打印各服务状态
		log.debug("soyStatus=" + ConsoleConfigure.soyServerStatus);
		log.debug("webStatus=" + ConsoleConfigure.webServerStatus);
		log.debug("mailStatus=" + ConsoleConfigure.mailServerStatus);
		log.debug("smsStatus=" + ConsoleConfigure.smsServerStatus
				+ "    ConsoleConfigure.smsStrat="
				+ ConsoleConfigure.smsStrat);
		// Branch order sets priority: any service at 1 shows starting before any 3 shows failed.
		// Started needs web, soy and mail at 2, and sms at 2 only when smsStrat is on. For
		// example, web 2, soy 2 and mail 3 shows failed.
		if ((ConsoleConfigure.webServerStatus == 1)
				|| ConsoleConfigure.soyServerStatus == 1
				|| ConsoleConfigure.mailServerStatus == 1
				|| (ConsoleConfigure.smsServerStatus == 1 && ConsoleConfigure.smsStrat)) {
			starterPanel.showStarting();
		} else if ((ConsoleConfigure.webServerStatus == 3)
				|| ConsoleConfigure.soyServerStatus == 3
				|| ConsoleConfigure.mailServerStatus == 3
				|| (ConsoleConfigure.smsServerStatus == 3 && ConsoleConfigure.smsStrat)) {
			starterPanel.showFailed();
		} else if (ConsoleConfigure.webServerStatus == 2
				&& ConsoleConfigure.soyServerStatus == 2
				&& ConsoleConfigure.mailServerStatus == 2
				&& ((ConsoleConfigure.smsServerStatus == 2 && ConsoleConfigure.smsStrat) || !ConsoleConfigure.smsStrat)) {
			starterPanel.showStarted();
		} else if (ConsoleConfigure.webServerStatus != 4
				&& ConsoleConfigure.soyServerStatus != 4
				&& ConsoleConfigure.mailServerStatus != 4
				&& (ConsoleConfigure.smsServerStatus != 4 || !ConsoleConfigure.smsStrat)
				&& ConsoleConfigure.webServerStatus == 0
				&& ConsoleConfigure.soyServerStatus == 0) {
			// Stopped needs web and soy at 0 and no service at 4, with sms ignored when smsStrat
			// is off; any other combination leaves the panel as it was.
			starterPanel.showStopped();
		}

		// Checked apart from the chain above, so a web status of 5 calls showHasReg even after a
		// view was chosen there.
		if (ConsoleConfigure.webServerStatus == 5) {
			starterPanel.showHasReg();
		} else if (ConsoleConfigure.webServerStatus == 6) {
			ConsoleConfigure.modified = true;
		}

	}

}
