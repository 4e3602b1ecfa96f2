/*
 * Panel showing the service state with Start and Stop buttons. A click first shows a transitional
 * state and then calls ServerManager, and callers report the outcome through the public show
 * methods. show() posts each change to the Swing event thread, so these methods may be called from
 * any thread and take effect in call order.
 */
package com.e3.console.ui;

import com.e3.console.manager.ServerManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * 服务启动面板：启动、停止按钮和服务状态
 */
public class StarterPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final JLabel statusLabel = new JLabel("", SwingConstants.CENTER);

	private final JButton startButton = new JButton("启动");

	private final JButton stopButton = new JButton("停止");

	public StarterPanel() {
		setLayout(new BorderLayout());
		statusLabel.setFont(new Font("微软雅黑", Font.BOLD, 16));
		add(statusLabel, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout());
		buttons.add(startButton);
		buttons.add(stopButton);
		add(buttons, BorderLayout.SOUTH);
		// The starting state is posted before start() runs, so both buttons are queued to be
		// disabled while the service starts, which guards against repeated clicks.
		startButton.addActionListener(e -> {
			showStarting();
			ServerManager.getInstance().start();
		});
		stopButton.addActionListener(e -> {
			show("服务停止中......", false, false);
			ServerManager.getInstance().stop();
		});
		showStopped();
	}

	public void showStarting() {
		show("服务启动中......", false, false);
	}

	public void showStarted() {
		show("服务已启动", false, true);
	}

	public void showStopped() {
		show("服务已停止", true, false);
	}

	public void showFailed() {
		// After a failure both buttons are enabled.
		show("服务启动失败", true, true);
	}

	public void showHasReg() {
		// A registration mismatch leaves only Start enabled, so the user can try again after
		// re-registering.
		show("注册信息与本机不符，服务无法启动，请重新注册", true, false);
	}

	private void show(final String text, final boolean canStart, final boolean canStop) {
		// invokeLater runs tasks in the order they are posted, so the last status requested is the
		// one that stays visible.
		SwingUtilities.invokeLater(() -> {
			statusLabel.setText(text);
			startButton.setEnabled(canStart);
			stopButton.setEnabled(canStop);
		});
	}
}
