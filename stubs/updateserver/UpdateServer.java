/*
 * Stand-in for the maker's update server (this machine cannot reach it). Serves a folder of patch
 * packages (e3update.zip files, each holding v* folders with patch.xml) on 127.0.0.1:
 *   GET /update?version=..&copyright=..  the newest <version> found in the packages' patch.xml files
 *   GET /down?version=..&copyright=..    the address of the package that holds that version
 *   GET /file/<name>                     the package itself, with its Content-Length
 * Start: java stubs/updateserver/UpdateServer.java <packages folder> [port, default 18090]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

public class UpdateServer {

	static File folder;

	public static void main(String[] args) throws Exception {
		folder = new File(args[0]);
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 18090;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/update", ex -> {
			String[] newest = newest();
			reply(ex, newest == null ? 404 : 200, newest == null ? "" : newest[0]);
		});
		server.createContext("/down", ex -> {
			String[] newest = newest();
			reply(ex, newest == null ? 404 : 200, newest == null ? ""
					: "http://127.0.0.1:" + port + "/file/" + newest[1]);
		});
		server.createContext("/file/", ex -> {
			File file = new File(folder, ex.getRequestURI().getPath().substring("/file/".length()));
			if (!file.isFile() || !file.getParentFile().equals(folder)) {
				reply(ex, 404, "");
				return;
			}
			ex.sendResponseHeaders(200, file.length());
			try (OutputStream out = ex.getResponseBody()) {
				Files.copy(file.toPath(), out);
			}
		});
		server.start();
		System.out.println("update server stand-in on 127.0.0.1:" + port + " serving " + folder);
	}

	/** {version, file name} of the newest patch version in the folder's zip files, or null */
	static String[] newest() throws IOException {
		String[] best = null;
		File[] files = folder.listFiles((d, n) -> n.toLowerCase().endsWith(".zip"));
		for (File f : files == null ? new File[0] : files) {
			try (ZipFile zip = new ZipFile(f)) {
				for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
					ZipEntry entry = e.nextElement();
					if (!entry.getName().endsWith("patch.xml"))
						continue;
					String v = DocumentBuilderFactory.newInstance().newDocumentBuilder()
							.parse(zip.getInputStream(entry)).getDocumentElement()
							.getElementsByTagName("version").item(0).getTextContent().trim();
					if (best == null || compare(v, best[0]) > 0)
						best = new String[] { v, f.getName() };
				}
			} catch (Exception e) {
				throw new IOException(f + ": " + e, e);
			}
		}
		return best;
	}

	/** dotted versions, number by number, a missing part counting as 0 */
	static int compare(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length ? Long.parseLong(x[i]) : 0, q = i < y.length ? Long.parseLong(y[i]) : 0;
			if (p != q)
				return Long.compare(p, q);
		}
		return 0;
	}

	static void reply(HttpExchange ex, int code, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}
}
