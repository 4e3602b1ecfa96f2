/*
 * Writes a dom4j document to a file in the given encoding.
 */
package com.e3.update.pubsub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * 公共工具
 */
public class CommonUtils {

	/**
	 * 以给定编码把 XML 文档写入文件
	 */
	public static void writeXmlFile(File file, Document doc, String encoding)
			throws IOException {
		OutputFormat format = new OutputFormat();
		format.setEncoding(encoding);
		FileOutputStream out = new FileOutputStream(file);
		try {
			XMLWriter writer = new XMLWriter(out, format);
			writer.write(doc);
			// Pushes the writer's buffered output to the stream before it is closed, so the file
			// is complete.
			writer.flush();
		} finally {
			out.close();
		}
	}
}
