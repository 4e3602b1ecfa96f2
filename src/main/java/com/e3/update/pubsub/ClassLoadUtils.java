/*
 * Adds jar files from a folder to the running application class path through reflection, choosing
 * the method by class loader type.
 */
package com.e3.update.pubsub;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * 类路径工具
 */
public class ClassLoadUtils {

	/**
	 * 把目录下的 jar 包加入系统类路径；目录不存在或没有 jar 时什么也不做，已在 java.class.path 上的 jar 跳过。
	 * Java 9 及以上有 jar 要加入时须以 --add-opens java.base/jdk.internal.loader=ALL-UNNAMED 启动。
	 */
	public static void loadClasspath(String dir) throws Exception {
		File[] jars = new File(dir).listFiles(new FilenameFilter() {
			public boolean accept(File d, String name) {
				return name.toLowerCase().endsWith(".jar");
			}
		});
		if (jars == null) {
			return;
		}
		List<String> classPath = new ArrayList<String>();
		// Entries are compared as absolute paths, so a jar named by a relative path on the command
		// line is still recognised and skipped.
		for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
			classPath.add(new File(entry).getAbsolutePath());
		}
		ClassLoader loader = ClassLoader.getSystemClassLoader();
		for (File jar : jars) {
			if (classPath.contains(jar.getAbsolutePath())) {
				continue;
			}
			// On Java 8 and earlier the system loader is a URLClassLoader, which has addURL; later
			// loaders get appendToClassPathForInstrumentation instead, which takes a path string.
			if (loader instanceof URLClassLoader) {
				Method m = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
				m.setAccessible(true);
				m.invoke(loader, jar.toURI().toURL());
			} else {
				Method m = loader.getClass().getDeclaredMethod(
						"appendToClassPathForInstrumentation", String.class);
				m.setAccessible(true);
				m.invoke(loader, jar.getPath());
			}
		}
	}
}
