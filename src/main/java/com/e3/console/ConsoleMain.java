package com.e3.console;

import com.e3.console.manager.AutoTaskExcutor;
import com.e3.console.manager.ServerMonitor;
import com.e3.console.ui.ConfigPanel;
import com.e3.console.ui.E3ConfigPanel;
import com.e3.console.ui.E3RegisterPanel;
import com.e3.console.ui.RegisterPanel;
import com.e3.console.ui.StarterPanel;
import com.e3.console.ui.T6ConfigPanel;
import com.e3.console.ui.T6RegisterPanel;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * 控制台启动类：以 user.dir = <E3主目录>/console 运行
 */
public class ConsoleMain {

	public static void main(String[] args) throws Exception {
		ConsoleConfigure.getInstance().init();
		final StarterPanel starterPanel = new StarterPanel();
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame("E3 控制台 " + ConsoleConfigure.version);
			ConfigPanel configPanel;
			RegisterPanel registerPanel;
			if (ConsoleConfigure.START_MODE_E3.equalsIgnoreCase(ConsoleConfigure.startMode)) {
				configPanel = new E3ConfigPanel(frame);
				registerPanel = new E3RegisterPanel();
			} else {
				configPanel = new T6ConfigPanel(frame);
				registerPanel = new T6RegisterPanel();
			}
			configPanel.setPort(ConsoleConfigure.webPort, ConsoleConfigure.socketPort, ConsoleConfigure.modemPort);
			configPanel.setCheckBox(ConsoleConfigure.autoStart, ConsoleConfigure.smsStrat, ConsoleConfigure.mailStart,
					ConsoleConfigure.clientStart);
			JTabbedPane tabs = new JTabbedPane();
			tabs.addTab("服务", starterPanel);
			tabs.addTab("设置", configPanel);
			tabs.addTab("注册", registerPanel);
			frame.add(tabs);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.pack();
			frame.setLocationRelativeTo(null);
			frame.setVisible(true);
		});
		// 状态监视每秒一次；定期备份每十分钟检查一次，可落在0点这一小时内
		ScheduledExecutorService timer = Executors.newScheduledThreadPool(2);
		timer.scheduleWithFixedDelay(new ServerMonitor(starterPanel), 1, 1, TimeUnit.SECONDS);
		timer.scheduleWithFixedDelay(new AutoTaskExcutor(), 0, 10, TimeUnit.MINUTES);
	}
}
