package com.e3.update;

import com.e3.update.patch.Patch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;

/**
 * Test helper: a copy of the E3 home's config, and e3update.zip packages whose files/mainPatch.jar
 * holds a Patch compiled here. The patch writes its version into the database (db/E3.FDB, or on a
 * mysql home table upd_test, creating table upd_new) and a mark file "patched-VERSION" in the home; a
 * failing one throws after that; callback deletes the mark.
 */
public class PatchPackages {

	/**
	 * A fresh home's database holds this text and a patched one holds the patch's version, so
	 * database(home) shows whether a patch's change remains.
	 */
	static final String DB = "original database";

	/** The MariaDB database of a mysql home: its own, as the updater dumps and reloads it whole. */
	static final String MYSQL = "jdbc:mysql://127.0.0.1:3306/e3upd";

	/** A Firebird home with server.xml at the given version and copyright, set up for UpdateConfigure. */
	public static File home(String version, String copyright) throws Exception {
		return home(version, copyright, "firebird");
	}

	/** The same for the given db: a Firebird home has db/E3.FDB; a mysql home, as shipped, has no E3.FDB, and its
	 * e3mysqldb.config.xml names MYSQL, made anew with its table upd_test and procedure upd_value. Both hold DB. */
	public static File home(String version, String copyright, String db) throws Exception {
		// under the build folder, so that clean removes it
		File home = Files.createTempDirectory(new File(System.getProperty("e3home")).getParentFile().toPath(),
				"e3upd").toFile();
		File config = new File(home, "tomcat/webapps/ROOT/WEB-INF/config");
		FileUtils.copyDirectory(new File(System.getProperty("e3home"),
				"tomcat/webapps/ROOT/WEB-INF/config"), config);
		File server = new File(config, "server.xml");
		// Only the first version and db elements are rewritten; the db value decides between
		// Firebird and mysql handling below.
		FileUtils.writeStringToFile(server, FileUtils.readFileToString(server, "UTF-8")
				.replaceFirst("<version>.*</version>", "<version>" + version + "</version>")
				.replaceFirst("<db>.*</db>", "<db>" + db + "</db>"), "UTF-8");
		File extra = new File(config, "serverextra.xml");
		FileUtils.writeStringToFile(extra, FileUtils.readFileToString(extra, "UTF-8").replaceFirst(
				"key=\"copyright\" value=\"[^\"]*\"", "key=\"copyright\" value=\"" + copyright + "\""), "UTF-8");
		new File(home, "update").mkdirs();
		new File(home, "bin").mkdirs();
		if (db.equals("mysql")) {
			File mysql = new File(config, "e3mysqldb.config.xml");
			FileUtils.writeStringToFile(mysql, FileUtils.readFileToString(mysql, "UTF-8")
					.replaceFirst("jdbc:mysql://[^?<]*", MYSQL), "UTF-8");
			// Connecting without a database allows dropping and recreating e3upd, so each mysql
			// home starts with only the DB row.
			try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "e3", "e3");
					Statement s = c.createStatement()) {
				s.execute("DROP DATABASE IF EXISTS e3upd");
				s.execute("CREATE DATABASE e3upd");
				s.execute("CREATE OR REPLACE TABLE e3upd.upd_test (v VARCHAR(50))");
				PreparedStatement insert = c.prepareStatement("INSERT INTO e3upd.upd_test VALUES (?)");
				insert.setString(1, DB);
				insert.execute();
				// The routine's body names upd_test unqualified and resolves it in e3upd, the
				// database it is created in.
				s.execute("CREATE PROCEDURE e3upd.upd_value() SELECT v FROM upd_test");
			}
		} else {
			// The Firebird database is only a text file holding DB, so a patch can overwrite it
			// directly.
			FileUtils.writeStringToFile(new File(home, "db/E3.FDB"), DB, "UTF-8");
		}
		// Clearing the cached configure makes the next use read this home's config.
		UpdateConfigure.updateConfigure = null;
		UpateConstants.E3HOME = home.getPath();
		return home;
	}

	/** Writes a zip of v-folders, one per version; a version ending in "!" gets a failing patch. */
	public static void zip(File zip, String... versions) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String v : versions) {
				// For example "2!" gives folder v2 with a patch that fails; the "!" never appears
				// in names.
				boolean fail = v.endsWith("!");
				v = v.replace("!", "");
				// patch.xml names the version and the class TestPatch, which the jar holds at its
				// root.
				out.putNextEntry(new ZipEntry("v" + v + "/patch.xml"));
				out.write(("<patchs><version>" + v + "</version><patch>TestPatch</patch></patchs>")
						.getBytes(StandardCharsets.UTF_8));
				out.putNextEntry(new ZipEntry("v" + v + "/files/mainPatch.jar"));
				out.write(patchJar(v, fail));
			}
		}
	}

	static String read(File home, String path) throws IOException {
		return FileUtils.readFileToString(new File(home, path), "UTF-8");
	}

	/** What the home's database holds: db/E3.FDB, or on a mysql home upd_test's value, read through the
	 * procedure upd_value that the home was made with. */
	static String database(File home) throws Exception {
		// A present E3.FDB marks a Firebird home; otherwise the mysql database is queried.
		if (new File(home, "db/E3.FDB").exists())
			return read(home, "db/E3.FDB");
		try (Connection c = DriverManager.getConnection(MYSQL, "e3", "e3");
				ResultSet r = c.createStatement().executeQuery("CALL upd_value()")) {
			// The procedure returns upd_test's single row, whose first column is the value.
			r.next();
			return r.getString(1);
		}
	}

	/** Whether the mysql home's database holds the table that the patches create. */
	static boolean patchTable() throws Exception {
		try (Connection c = DriverManager.getConnection(MYSQL, "e3", "e3");
				ResultSet r = c.getMetaData().getTables("e3upd", null, "upd_new", null)) {
			// next() is true only when the metadata lists upd_new in e3upd.
			return r.next();
		}
	}

	private static byte[] patchJar(String version, boolean fail) throws Exception {
		File dir = Files.createTempDirectory("patchsrc").toFile();
		String home = "com.e3.update.UpdateConfigure.home";
		// Completed with url, username and password, this reads the generated patch's connection
		// settings from UpdateConfigure.dbConfig.
		String db = "com.e3.update.UpdateConfigure.dbConfig.getProperty(\"connection.";
		// exec writes the version to E3.FDB, or on mysql updates upd_test and creates upd_new,
		// then creates the mark file. A failing patch throws only after these changes, and
		// callback deletes the mark, so tests can tell which steps ran.
		String src = "public class TestPatch implements com.e3.update.patch.Patch {\n"
				+ " boolean inited;\n"
				+ " java.io.File mark() { return new java.io.File(" + home + ", \"patched-" + version + "\"); }\n"
				+ " public void init() { inited = true; }\n"
				+ " public void exec() throws Exception {\n"
				+ "  java.io.File fdb = new java.io.File(" + home + ", \"db/E3.FDB\");\n"
				+ "  if (fdb.exists()) java.nio.file.Files.write(fdb.toPath(), \"" + version + "\".getBytes());\n"
				+ "  else try (java.sql.Connection c = java.sql.DriverManager.getConnection(" + db + "url\"), "
				+ db + "username\"), " + db + "password\"))) {\n"
				+ "   c.createStatement().executeUpdate(\"UPDATE upd_test SET v = '" + version + "'\");\n"
				+ "   c.createStatement().executeUpdate(\"CREATE TABLE IF NOT EXISTS upd_new (v INT)\");\n  }\n"
				+ "  mark().createNewFile();\n"
				+ (fail ? "  throw new Exception(\"patch fails\");\n" : "")
				+ " }\n"
				+ " public void dispose() {}\n"
				+ " public void callback() { mark().delete(); }\n"
				+ " public boolean hadInit() { return inited; }\n"
				+ " public String getCurrState() { return \"" + version + "\"; }\n}\n";
		File java = new File(dir, "TestPatch.java");
		FileUtils.writeStringToFile(java, src, "UTF-8");
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		// The classpath is the location holding Patch, so the generated class compiles against
		// that interface.
		String cp = new File(Patch.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// run returns 0 on success; any other result stops here.
		if (javac.run(null, null, null, Arrays.asList("-cp", cp, "-d", dir.getPath(), java.getPath())
				.toArray(new String[0])) != 0)
			throw new IllegalStateException("patch does not compile");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes)) {
			// The class sits in the default package at the jar root, matching the name in
			// patch.xml.
			jar.putNextEntry(new JarEntry("TestPatch.class"));
			jar.write(Files.readAllBytes(new File(dir, "TestPatch.class").toPath()));
		}
		FileUtils.deleteDirectory(dir);
		return bytes.toByteArray();
	}
}
