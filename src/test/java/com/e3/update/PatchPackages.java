package com.e3.update;

import com.e3.update.patch.Patch;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;

/**
 * Test helper: a copy of the E3 home's config with db/E3.FDB, and e3update.zip packages whose
 * files/mainPatch.jar holds a Patch compiled here. The patch writes db/E3.FDB and a mark file
 * "patched-VERSION" in the home; a failing one throws after that; callback deletes the mark.
 */
public class PatchPackages {

	static final String DB = "original database";

	/** A home with server.xml at the given version and copyright, set up for UpdateConfigure. */
	public static File home(String version, String copyright) throws IOException {
		// under the build folder, so that clean removes it
		File home = Files.createTempDirectory(new File(System.getProperty("e3home")).getParentFile().toPath(),
				"e3upd").toFile();
		File config = new File(home, "tomcat/webapps/ROOT/WEB-INF/config");
		FileUtils.copyDirectory(new File(System.getProperty("e3home"),
				"tomcat/webapps/ROOT/WEB-INF/config"), config);
		File server = new File(config, "server.xml");
		FileUtils.writeStringToFile(server, FileUtils.readFileToString(server, "UTF-8")
				.replaceFirst("<version>.*</version>", "<version>" + version + "</version>"), "UTF-8");
		File extra = new File(config, "serverextra.xml");
		FileUtils.writeStringToFile(extra, FileUtils.readFileToString(extra, "UTF-8").replaceFirst(
				"key=\"copyright\" value=\"[^\"]*\"", "key=\"copyright\" value=\"" + copyright + "\""), "UTF-8");
		new File(home, "update").mkdirs();
		new File(home, "bin").mkdirs();
		FileUtils.writeStringToFile(new File(home, "db/E3.FDB"), DB, "UTF-8");
		UpdateConfigure.updateConfigure = null;
		UpateConstants.E3HOME = home.getPath();
		return home;
	}

	/** Writes a zip of v-folders, one per version; a version ending in "!" gets a failing patch. */
	public static void zip(File zip, String... versions) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String v : versions) {
				boolean fail = v.endsWith("!");
				v = v.replace("!", "");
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

	private static byte[] patchJar(String version, boolean fail) throws Exception {
		File dir = Files.createTempDirectory("patchsrc").toFile();
		String home = "com.e3.update.UpdateConfigure.home";
		String src = "public class TestPatch implements com.e3.update.patch.Patch {\n"
				+ " boolean inited;\n"
				+ " java.io.File mark() { return new java.io.File(" + home + ", \"patched-" + version + "\"); }\n"
				+ " public void init() { inited = true; }\n"
				+ " public void exec() throws Exception {\n"
				+ "  java.nio.file.Files.write(new java.io.File(" + home + ", \"db/E3.FDB\").toPath(), \"" + version + "\".getBytes());\n"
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
		String cp = new File(Patch.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		if (javac.run(null, null, null, Arrays.asList("-cp", cp, "-d", dir.getPath(), java.getPath())
				.toArray(new String[0])) != 0)
			throw new IllegalStateException("patch does not compile");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bytes)) {
			jar.putNextEntry(new JarEntry("TestPatch.class"));
			jar.write(Files.readAllBytes(new File(dir, "TestPatch.class").toPath()));
		}
		FileUtils.deleteDirectory(dir);
		return bytes.toByteArray();
	}
}
