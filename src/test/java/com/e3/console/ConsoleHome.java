/*
 * Builds a throwaway console home for each test from the built home named by the e3home system
 * property. It then points user.dir at the home's console folder, clears the ConsoleConfigure
 * singleton and runs init, so every test starts from freshly read settings. set and props write
 * and read the home's config.properties; tests use them to seed settings before init and to check
 * what the code saved.
 */
package com.e3.console;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * A copy of the built E3 home in a temp folder, with the console set up on it as its start does
 * (user.dir = <home>/console).
 */
class ConsoleHome {
	/**
	 * Settings are written before the singleton is reset and init runs, so init reads them. Each
	 * call makes a new temp folder.
	 */
	static File open(String... settings) throws Exception {
		File home = Files.createTempDirectory("e3con").toFile();
		File built = new File(System.getProperty("e3home"));
		// the libraries are only read: linked, not copied
		String[] libs = { "tomcat/lib", "tomcat/webapps/ROOT/WEB-INF/lib" };
		FileUtils.copyDirectory(built, home, f -> !f.equals(new File(built, libs[0])) && !f.equals(new File(built, libs[1])));
		for (String lib : libs) {
			Files.createSymbolicLink(new File(home, lib).toPath(), new File(built, lib).toPath());
		}
		FileUtils.copyDirectory(new File("stubs/mail"), new File(home, "mail"));
		FileUtils.copyDirectory(new File("stubs/soy"), new File(home, "soy"));
		set(home, settings);
		// The singleton field is nulled by reflection so that getInstance builds a new instance
		// against this home rather than reusing one left by an earlier test.
		System.setProperty("user.dir", new File(home, "console").getPath());
		Field f = ConsoleConfigure.class.getDeclaredField("consoleConfigure");
		f.setAccessible(true);
		f.set(null, null);
		ConsoleConfigure.getInstance().init();
		return home;
	}

	/** Sets key=value pairs in the home's config.properties. */
	static void set(File home, String... settings) throws Exception {
		File conf = new File(home, "console/conf/config.properties");
		Properties props = props(home);
		for (String s : settings) {
			// Each entry is split at its first '=', so "dbbakDate=" stores an empty value and a
			// value may itself contain '='. An entry without '=' makes indexOf return -1, and
			// substring then throws.
			props.setProperty(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
		}
		try (FileOutputStream out = new FileOutputStream(conf)) {
			// store rewrites the whole file with every loaded key, not only the keys that were
			// set.
			props.store(out, null);
		}
	}

	static Properties props(File home) throws Exception {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(new File(home, "console/conf/config.properties"))) {
			props.load(in);
		}
		return props;
	}
}
