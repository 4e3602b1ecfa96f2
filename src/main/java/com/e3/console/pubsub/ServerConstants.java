package com.e3.console.pubsub;

/**
 * 控制台公用常量
 */
public class ServerConstants {
	/**
	 * 控制台主目录（E3安装目录），由ConsoleConfigure.getInstance()记录
	 */
	public static String CONSOLE_HOME;
}
