/*
 * Starts the desktop console that controls the servers. It loads the console configuration, runs a
 * one-time setup dialog when the system has not been initialised, builds the tabbed window on the
 * Swing thread, and then schedules a status monitor and a periodic task runner. firstRun creates
 * the parameter table, imports or edits the organisation, and writes the init date. It then
 * persists hasInit, so the setup dialog does not run on later starts.
 */
package com.e3.console;

import com.e3.console.manager.AutoTaskExcutor;
import com.e3.console.manager.ServerInitor;
import com.e3.console.manager.ServerMonitor;
import com.e3.console.ui.ConfigPanel;
import com.e3.console.ui.E3ConfigPanel;
import com.e3.console.ui.E3RegisterPanel;
import com.e3.console.ui.RegisterPanel;
import com.e3.console.ui.StarterPanel;
import com.e3.console.ui.T6ConfigPanel;
import com.e3.console.ui.T6RegisterPanel;
import com.e3.utils.LogUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 控制台启动类：以 user.dir = <E3主目录>/console 运行
 */
public class ConsoleMain {
	private static Log log = LogFactory.getLog(ConsoleMain.class);

	public static void main(String[] args) throws Exception {
		// init must run first, because hasInit, startMode, the ports and the checkbox flags read
		// below all come from it.
		ConsoleConfigure.getInstance().init();
		if (!ConsoleConfigure.hasInit) {
			try {
				// A failed setup is reported but does not stop startup; hasInit stays false, so
				// the dialog appears again on the next launch.
				firstRun();
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
				JOptionPane.showMessageDialog(null, "初始化失败：" + e.getMessage());
			}
		}
		// Created outside the Swing block so the ServerMonitor scheduled below can receive the
		// same panel instance.
		final StarterPanel starterPanel = new StarterPanel();
		// invokeAndWait blocks until the frame is built, so the monitor never starts before the
		// window exists.
		SwingUtilities.invokeAndWait(() -> {
			JFrame frame = new JFrame("E3 控制台 " + ConsoleConfigure.version);
			ConfigPanel configPanel;
			RegisterPanel registerPanel;
			// Any startMode other than the E3 constant, including null, falls through to the T6
			// panels.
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
		// The first check runs after one second. With fixed delay, a slow check pushes the next
		// one back instead of piling checks up.
		timer.scheduleWithFixedDelay(new ServerMonitor(starterPanel), 1, 1, TimeUnit.SECONDS);
		// Runs at once and then ten minutes after each run finishes. The pool has two threads, so
		// a long task does not stall the status monitor.
		timer.scheduleWithFixedDelay(new AutoTaskExcutor(), 0, 10, TimeUnit.MINUTES);
	}

	/**
	 * 首次启动：输入企业名称，从Excel导入组织结构（不选文件则只改企业名称），记录初始化日期。取消则下次启动再问
	 */
	private static void firstRun() throws Exception {
		ServerInitor initor = ServerInitor.getInstance();
		// A cancelled dialog returns null and a blank name is rejected. Either way, nothing is
		// written and setup is asked again next time.
		String name = JOptionPane.showInputDialog("企业名称", ConsoleConfigure.enterpriseName);
		if (StringUtils.isBlank(name)) {
			return;
		}
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle("组织结构Excel（.xls，取消则不导入）");
		// The file is chosen before the database test, so a failed connection throws only after
		// both dialogs have been answered.
		boolean load = chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION;
		if (!initor.testConn()) {
			throw new Exception("无法连接数据库");
		}
		// The connection only serves the table check and is always closed in finally. The steps
		// that follow open their own connections.
		Connection con = ServerInitor.getConn();
		try {
			// 控制台参数表只在Firebird上建（checkHasTable读Firebird的系统表）；MySQL的config_param由库结构建好
			if (!StringUtils.equalsIgnoreCase(ConsoleConfigure.dbType, "mysql") && !initor.checkHasTable("CONFIG_PARAM", con)) {
				initor.createParamTable();
			}
		} catch (SQLException e) {
			// A failed check or create is only logged, so setup continues without the table.
			log.info("控制台参数表未新建：" + e.getMessage());
		} finally {
			con.close();
		}
		// Must be set before unit2Db or editEnterpriseInfo, which run next and presumably read the
		// new enterprise name.
		ConsoleConfigure.enterpriseName = name.trim();
		if (load) {
			initor.unit2Db(initor.loadExcelFile(chooser.getSelectedFile()));
		} else {
			initor.editEnterpriseInfo();
		}
		initor.updateMep();
		// The order matters: the init dates are stored first, then hasInit is set to true, and
		// only then does saveConf persist it. If any step before this throws, hasInit stays false.
		initor.saveDbInitDate("");
		ConsoleConfigure.getInstance().saveInitDate();
		ConsoleConfigure.hasInit = true;
		ConsoleConfigure.getInstance().saveConf();
		// 重读配置，使内存中的初始化日期与文件一致
		ConsoleConfigure.getInstance().init();
	}
}
