/*
 * Stand-in for the CAB decoder library (com.ms.util.cab), which no registry serves. The decoding is
 * handed to Debian's cabextract (package cabextract, on PATH); this class drives the
 * CabDecoderInterface callbacks for each file the cabinet holds.
 */
package com.ms.util.cab;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * 解开 CAB 压缩包(如 InfoPath 的 .xsn): 每个文件依次 openOutputStream、写入内容、closeOutputStream
 */
public class CabDecoder {
	private final InputStream in;
	private final CabDecoderInterface callback;

	public CabDecoder(InputStream in, CabDecoderInterface callback) {
		this.in = in;
		this.callback = callback;
	}

	public void extract() throws IOException {
		Path dir = Files.createTempDirectory("cab");
		try {
			Path cab = dir.resolve("in.cab");
			Files.copy(in, cab);
			Path out = Files.createDirectory(dir.resolve("out"));
			Process p = new ProcessBuilder("cabextract", "-q", "-d", out.toString(), cab.toString())
					.redirectErrorStream(true).start();
			String message = new String(p.getInputStream().readAllBytes(), "UTF-8");
			int code;
			try {
				code = p.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException("cabextract interrupted", e);
			}
			if (code != 0) {
				throw new IOException("cabextract failed: " + message.trim());
			}
			List<Path> files = new ArrayList<Path>();
			try (Stream<Path> s = Files.walk(out)) {
				s.filter(Files::isRegularFile).sorted().forEach(files::add);
			}
			for (Path file : files) {
				CabFileEntry entry = new CabFileEntry(out.relativize(file).toString().replace(File.separatorChar, '/'));
				OutputStream os = callback.openOutputStream(entry);
				if (os != null) {
					Files.copy(file, os);
				}
				callback.closeOutputStream(os, entry, false);
			}
		} finally {
			try (Stream<Path> s = Files.walk(dir)) {
				s.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			}
		}
	}
}
