/*
 * Prepares an upgrade package while a Swing progress bar shows how far it has got, then runs an
 * installer script and exits the JVM. startUpgrade starts a 100 ms Swing timer and one worker
 * thread. With no sourceFile, the online worker checks the server version, fetches a download URL,
 * clears the update folder and downloads the package. With a sourceFile, the offline worker copies
 * that file into place instead. The flags isDown and downIsSuccess are written by the worker and
 * read by the timer, and they decide whether the timer shows download percent, an idle animation,
 * or finishes the job. A failure in the worker stops the timer, shows its message and restores the
 * parent panel.
 */
package com.e3.console.ui;

import com.e3.console.ConsoleConfigure;
import com.e3.update.UpdateConfigure;
import com.e3.update.processor.DownloadProcessor;
import com.e3.update.pubsub.Compare;
import com.e3.update.service.ServerUpdate;
import com.e3.utils.LogUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.Timer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 升级进度条类
 * 
 */
public class UpgradeProgressBar {
	private static Log log = LogFactory.getLog(UpgradeProgressBar.class);

	JProgressBar upgradeBar;

	/**
	 * Set true by the online worker just before the download starts; until then the timer only
	 * animates the bar.
	 */
	boolean isDown;

	ThreadOnlineUpdate threadOnlineUpdate;

	ThreadOfflineUpdate threadOfflineUpdate;

	Timer timer;

	/**
	 * A null value selects the online path; otherwise the package is copied from this file.
	 */
	private final File sourceFile;

	RegisterPanel parentPanel;

	/**
	 * Set once the package is in place; when the timer sees it true, the timer's run ends.
	 */
	boolean downIsSuccess;

	private static String downUrl;

	/**
	 * 定义在构造函数中应该进行进度条(JProgressBar)的一些初始化设置,并将当前进度条对象传入.
	 */
	public UpgradeProgressBar(JProgressBar upgradeBar,
			RegisterPanel parentPanel, File sourceFile) {
		// The range 0 to 100 is set here so the bar's value reads as a percentage.
		this.upgradeBar = upgradeBar;
		this.parentPanel = parentPanel;
		this.sourceFile = sourceFile;

		this.upgradeBar.setVisible(true);
		this.upgradeBar.setOrientation(JProgressBar.HORIZONTAL);
		this.upgradeBar.setMinimum(0);
		this.upgradeBar.setMaximum(100);
		this.upgradeBar.setValue(0);
		this.upgradeBar.setBorderPainted(true);
		this.upgradeBar.setStringPainted(true);
		this.upgradeBar.setBackground(new Color(202, 206, 215));
		this.upgradeBar.setFont(new Font("微软雅黑", Font.PLAIN, 12));
	}

	/**
	 * 启动进度条计时器.
	 */
	public void startUpgrade() {
		timer = new Timer(100, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int value = upgradeBar.getValue();
				log.debug("in timer restart");
				if (isDown && value < 100 && !downIsSuccess) {
					// perValue is the number of bytes per percent: a size of 2,000,000 gives
					// 20,000, so a progress of 500,000 shows as 25.
					float perValue = (float) (DownloadProcessor.getFileSize() / 100.0);
					long currentValue = DownloadProcessor.getDownProgress();
					int currValue = (int) (currentValue / perValue);
					log.debug("file download progress：" + currValue);
					// The end signal takes priority over the computed value, and it is the only
					// place the timer itself sets downIsSuccess.
					if (DownloadProcessor.isDownloadEnd()) {
						upgradeBar.setValue(100);
						downIsSuccess = true;
					} else if (currValue >= 100) {
						// The value is capped at 98 so the bar reads full only when the download
						// reports its end.
						upgradeBar.setValue(98);
					} else {
						upgradeBar.setValue(currValue);
					}
				} else if (!isDown && !downIsSuccess) {
					// The idle animation adds 15 per tick and wraps at 100, e.g. 90 goes to 105
					// and then to 0; the log shows the value before the wrap.
					value = upgradeBar.getValue() + 15;
					upgradeBar.setValue(value);
					if (value >= 100) {
						upgradeBar.setValue(0);
					}
					log.debug("其他检查项进度：" + value);
				} else {
					log.debug("文件准备是否完成：" + downIsSuccess);
					timer.stop();
					if (sourceFile == null) {
						threadOnlineUpdate.interrupt();
					} else {
						threadOfflineUpdate.interrupt();
					}
					// 当文件下载完时计算网络补丁包和本地补丁包的大小
					if (downIsSuccess && sourceFile == null) {
						// For online, sizes are checked before install; offline goes straight to
						// install.
						onlineProcess();
					} else if (downIsSuccess) {
						upgradeBar.setValue(100);
						startUpdate();
					}
				}
			}
		});
		// The timer starts before the worker thread is created; its first tick comes 100 ms later.
		timer.start();

		if (sourceFile == null) {
			threadOnlineUpdate = new ThreadOnlineUpdate();
			threadOnlineUpdate.start();
		} else {
			threadOfflineUpdate = new ThreadOfflineUpdate();
			threadOfflineUpdate.start();
		}
	}

	/**
	 * 用户网络升级时处理,本方法在当前进程为网络升级的时候负责本地和远程补丁大小是否一致的比较并提示用户对应的处理方式：如果本地和远端大小不一致则提示用户重新下载，否则提示用户自动安装.
	 */
	private void onlineProcess() {
		long netDownloadLength = DownloadProcessor.getFileSize();
		// 读取到文件到内存后得到本地补丁包大小
		long localDownloadLength = 0;
		// If reading the file fails, the local length stays 0, so it differs from any nonzero
		// server size and a retry is offered.
		try {
			localDownloadLength = FileUtils.readFileToByteArray(
					new File(UpdateConfigure.updateFilePath)).length;
		} catch (IOException e1) {
			e1.printStackTrace(LogUtil.getErrorStream(log));
		}
		log.debug("网络补丁包总大小：" + netDownloadLength);
		log.debug("本地补丁包总大小：" + localDownloadLength);
		// 若两者不相等，则再次下载
		if (netDownloadLength != localDownloadLength) {
			log.debug("files not equals");
			int userChoose = JOptionPane
					.showConfirmDialog(
							null,
							"文件下载失败，可能由于网络原因造成，是否进行重新下载，点“是”，将重新自动下载",
							"标题", JOptionPane.YES_NO_OPTION);
			if (userChoose == JOptionPane.YES_OPTION) {
				log.debug("重新下载补丁包");
				// The flag and bar are reset and the stopped timer restarted, then a new online
				// worker repeats the whole flow, including the version check.
				downIsSuccess = false;
				upgradeBar.setValue(0);
				timer.start();
				// 重新开线程下载补丁包
				File download = new File(UpdateConfigure.updateFolderPath);
				if (!download.exists()) {
					// 如果目录不存在，创建文件夹
					download.mkdirs();
				} else {
					// 如果目录存在删除所有文件
					com.e3.update.pubsub.FileUtils.delAllFile(download
							.getPath());
				}
				threadOnlineUpdate = new ThreadOnlineUpdate();
				threadOnlineUpdate.start();
			} else {
				// On refusal, the bar is hidden and initComp restores the panel.
				upgradeBar.setVisible(false);
				parentPanel.initComp();
			}
		} else {
			log.debug("files equals");
			// The only caller reaches here with downIsSuccess true, so this check always passes.
			if (downIsSuccess) {
				upgradeBar.setValue(100);
				int userChoose = JOptionPane.showConfirmDialog(null,
						"安装文件已下载完成，是否进行安装，点“是”，将开始安装", "标题",
						JOptionPane.YES_NO_OPTION);
				if (userChoose == JOptionPane.YES_OPTION) {
					startUpdate();
				} else {
					upgradeBar.setVisible(false);
					if(parentPanel instanceof T6RegisterPanel){
						log.debug("T6RegisterPanel");
						parentPanel.enabled();
					}else{
						log.debug("E3RegisterPanel");
						parentPanel.enabled();
					}
				}
			}
		}
	}

	/**
	 * 检查最新版本.
	 */
	private boolean checkVersion() throws Exception {
		// Returns true only when the server version is greater; a failed lookup or no newer
		// version becomes an Exception whose message the worker shows to the user.
		String newVersion = "";
		try {
			newVersion = ServerUpdate.getNewVersion(UpdateConfigure.version,
					UpdateConfigure.copyright);
		} catch (Exception e) {
			throw new Exception("获取最新版本信息失败！");
		}
		if (Compare.greaterThan(newVersion, UpdateConfigure.version)) {
			return true;
		} else {
			throw new Exception("已是最新版本！");
		}
	}

	/**
	 * 执行安装升级.
	 */
	public void startUpdate() {
		// The script at upgradePath runs through cmd.exe /c, quoted for paths with spaces; the JVM
		// exits either way, after a failure message if the launch threw.
		Runtime rt = Runtime.getRuntime();
		File file = new File(ConsoleConfigure.upgradePath);
		log.debug("取得自动升级bat文件：" + file.getPath());
		try {
			log.debug("autoupdate start execute bat");
			rt.exec("cmd.exe  /c   \"" + file + "\"");
			log.debug("autoupdate end execute bat");
		} catch (Exception e1) {
			popMessage("启动自动安装程序失败！");
			log.error("自动升级安装失败");
			e1.printStackTrace(LogUtil.getErrorStream(log));
		}
		System.exit(0);
	}

	private void popMessage(String messge) {
		JOptionPane.showMessageDialog(null, messge, "提示",
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Runs the online preparation off the event thread; any exception ends it through the catch
	 * below.
	 */
	class ThreadOnlineUpdate extends Thread {
		@Override
		public void run() {
			try {
				// Both flags are cleared first so the timer animates during the version check and
				// URL lookup.
				downIsSuccess = false;
				isDown = false;
				// 检测是否有新的升级信息
				log.debug("检查版本信息中......");
				upgradeBar.setString("检查版本信息中......");
				checkVersion();
				// 获取补丁下载地址
				log.debug("获取下载地址中......");
				upgradeBar.setString("获取下载地址中......");
				downUrl = DownloadProcessor.getDownURL();
				// A blank URL or the literal "failed" is treated as an error.
				if (StringUtils.isBlank(downUrl)
						|| StringUtils.equals(downUrl, "failed")) {
					throw new Exception("获取下载地址失败！");
				}
				// 创建文件夹
				upgradeBar.setString("文件检查中......");
				log.debug("文件检查中......");
				File download = new File(UpdateConfigure.updateFolderPath);
				if (!download.exists()) {
					// 如果目录不存在，创建文件夹
					download.mkdirs();
				} else {
					// 如果目录存在删除文件夹下的所有文件
					deleteFile();
				}
				// 开始下载
				upgradeBar.setString(null);
				log.debug("开始文件下载......");
				// From here on, the timer switches from animation to real download progress.
				isDown = true;
				try {
					DownloadProcessor.initParam();
					DownloadProcessor.download(downUrl,
							UpdateConfigure.updateFilePath);
				} catch (Exception e) {
					e.printStackTrace(LogUtil.getErrorStream(log));
					throw new Exception("文件下载失败");
				}
				// 标记文件是否已准备
				downIsSuccess = true;
			} catch (Exception e) {
				// Shows the message of whichever step failed, then resets the panel so the user
				// can start again.
				timer.stop();
				popMessage(e.getMessage());
				upgradeBar.setVisible(false);
				parentPanel.initComp();
				e.printStackTrace(LogUtil.getErrorStream(log));
			} finally {
				threadOnlineUpdate.interrupt();
			}
		}
	}

	class ThreadOfflineUpdate extends Thread {
		@Override
		public void run() {
			try {
				// isDown is never touched here, so the timer animates until downIsSuccess turns
				// true.
				downIsSuccess = false;
				// 创建文件夹
				upgradeBar.setString("文件检查中......");
				File download = new File(UpdateConfigure.updateFolderPath);
				if (!download.exists()) {
					// 如果目录不存在，创建文件夹
					download.mkdirs();
				} else {
					// 如果目录存在删除所有文件
					com.e3.update.pubsub.FileUtils
							.delAllFile(download.getPath());
				}
				// 开始复制
				upgradeBar.setString(null);
				log.debug("文件拷贝中......");
				com.e3.update.pubsub.FileUtils.copyFile(
						sourceFile.getPath(), UpdateConfigure.updateFilePath);
				// The bar is set to full because a copy reports no progress.
				upgradeBar.setValue(100);
				// 标记文件是否已准备
				downIsSuccess = true;
			} catch (Exception e) {
				timer.stop();
				popMessage(e.getMessage());
				upgradeBar.setVisible(false);
				parentPanel.initComp();
				e.printStackTrace(LogUtil.getErrorStream(log));
			}finally{
				threadOfflineUpdate.interrupt();
			}
		}
	}

	/**
	 * 删除更新文件下的补丁包.
	 */
	private void deleteFile() {
		// Only files named e3update.zip, in any letter case, are removed from the update folder;
		// unlike the offline and retry paths, other files are kept.
		log.debug("删除更新文件夹下的文件");
		File[] listFile = new File(UpdateConfigure.updateFolderPath)
				.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return name.equalsIgnoreCase("e3update.zip");
					}
				});
		for (File file : listFile) {
			com.e3.update.pubsub.FileUtils.delAllFile(file.getPath());
			file.delete();
		}
	}
}
