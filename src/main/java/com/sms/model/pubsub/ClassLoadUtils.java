package com.sms.model.pubsub;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 运行时加载 jar 包
 */
public class ClassLoadUtils {

	/**
	 * 把目录下的 jar 包加入运行中的类路径。已在 java.class.path 上的 jar 跳过。系统类加载器是
	 * URLClassLoader 时直接加入; 否则 (Java 9 起) 以这些 jar 建一个类加载器, 设为当前线程的上下文类加载器,
	 * 之后由此线程创建的线程也继承它。
	 */
	public static void loadClasspath(String dir) throws Exception {
		File[] jars = new File(dir).listFiles();
		if (jars == null) {
			return;
		}
		Arrays.sort(jars);
		List<String> classPath = new ArrayList<String>();
		for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
			classPath.add(new File(entry).getAbsolutePath());
		}
		List<URL> urls = new ArrayList<URL>();
		for (File jar : jars) {
			if (jar.isFile() && jar.getName().toLowerCase().endsWith(".jar")
					&& !classPath.contains(jar.getAbsolutePath())) {
				urls.add(jar.toURI().toURL());
			}
		}
		if (urls.isEmpty()) {
			return;
		}
		ClassLoader system = ClassLoader.getSystemClassLoader();
		if (system instanceof URLClassLoader) {
			Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
			addURL.setAccessible(true);
			for (URL url : urls) {
				addURL.invoke(system, url);
			}
		} else {
			Thread.currentThread().setContextClassLoader(new URLClassLoader(urls.toArray(new URL[0]),
					Thread.currentThread().getContextClassLoader()));
		}
	}
}
