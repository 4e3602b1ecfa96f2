/*
 * Describes one unpacked patch directory. The constructor puts the directory's lib jars on the
 * classpath, reads the version and the patch class names from patch.xml, and creates one instance
 * of each named class from files/mainPatch.jar; any missing file or failed step throws, so no
 * half-built object is returned. Callers then compare the version with greaterThan and fetch the
 * instances from getPatches.
 */
package com.e3.update.patch;

import com.e3.update.exception.JarLoadException;
import com.e3.update.exception.PatchLoadException;
import com.e3.update.pubsub.ClassLoadUtils;
import com.e3.update.pubsub.Compare;
import com.e3.update.pubsub.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class PatchDes{
	
	private static Log log = LogFactory.getLog(PatchDes.class);
	
	private final String version;
	
	private List<String> patchClzNames;

	/**
	 * Patch instances in the order their elements appear in patch.xml.
	 */
	private final List<Patch> patches;

	private final File patchDir;

	public PatchDes(File patchDir) throws JarLoadException,
			FileNotFoundException, PatchLoadException {
		// 加载补丁包依赖的jar包
		this.patchDir = patchDir;
		try{
			log.debug("补丁包文件加载依赖jar。");
			// Jars in the lib folder go through ClassLoadUtils before any patch class is created.
			ClassLoadUtils.loadClasspath(patchDir.getPath() + File.separator
					+ "lib");
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			throw new JarLoadException(
					"加载自动升级需要的jar包失败！", e);
		}
		File patchXml = new File(patchDir.getPath() + File.separator
				+ "patch.xml");
		// patch.xml is checked only after the lib jars are loaded, so a directory without it still
		// has its jars loaded before this throws.
		if (!patchXml.exists()) {
			throw new FileNotFoundException("patch.xml not found");
		}
		log.debug("解析补丁包 patch.xml");
		SAXReader reader = new SAXReader();
		Document patchDoc = null;
		try {
			// 禁止解析外部实体
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			patchDoc = reader.read(patchXml);
		} catch (DocumentException | SAXException e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			throw new JarLoadException("读取升级包配置文件失败！", e);
		}
		Element patchE = patchDoc.getRootElement();
		this.version = patchE.elementText("version");
		// Each patch element's text is taken as a fully qualified class name.
		List<Element> elements = patchE.elements("patch");
		patches = new ArrayList<Patch>();
		File file = new File(patchDir.getPath() + File.separator + "files"
				+ File.separator + "mainPatch.jar");
		log.debug("加载补丁包" + file.getPath());
		if (!file.exists()) {
			throw new FileNotFoundException("upgradeE3Patch.jar not found");
		}
		URLClassLoader loader = null;
		try {
			// One loader serves all patch classes. It is left open because the created patch
			// instances still rely on it; a failed load closes it.
			loader = new URLClassLoader(
					new URL[] { file.toURI().toURL() });
			for (Element prop : elements) {
				if (prop.getText() != null) {
					Class<?> clazz = loader.loadClass(prop.getText()
							.trim());
					// Each class needs a public no-argument constructor and must implement Patch;
					// otherwise the cast or creation fails and the whole constructor throws
					// PatchLoadException.
					Patch tempPatch = (Patch) clazz.newInstance();
					log.debug("加载类" + tempPatch.getClass());
					this.patches.add(tempPatch);
				}
			}
		} catch (Exception e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
			try {
				if (loader != null) loader.close();
			} catch (IOException e1) {
				e1.printStackTrace(LogUtil.getErrorStream(log));
			}
			throw new PatchLoadException("加载补丁包失败！", e);
		}
		log.debug(file.getPath() + "，加载完成");
	}

	public String getVersion() {
		return version;
	}
	
	/**
	 * Returns the internal list itself, so changes made by the caller are seen by this object.
	 */
	public List<Patch> getPatches() throws Exception {
		return this.patches;
	}

	/**
	 * Passes this patch's version first and currVersion second to Compare.greaterThan.
	 */
	public boolean greaterThan(String currVersion) {
		return Compare.greaterThan(version, currVersion);
	}

	public File getPatchDir() {
		return patchDir;
	}
}
