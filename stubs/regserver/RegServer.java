/*
 * Stand-in for the maker's registration (licence) server, which this machine cannot reach. It
 * always refuses: every POST to /register is answered "failed", never with a registration number.
 * The request (pairs joined by "&&", the text fields URL-encoded twice, as E3ServerRegister sends
 * them) is decoded and printed (UTF-8), one line per request, so that a run can see what the console sent.
 * Start: java stubs/regserver/RegServer.java [port, default 18119]  (config.properties' regUrl,
 * stored Base64, points at http://127.0.0.1:18119/register)
 */
import com.sun.net.httpserver.HttpServer;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class RegServer {

	/** the fields E3ServerRegister encodes twice */
	static final List<String> TEXT = Arrays.asList("companyName", "msgAddress", "industry", "nature", "scope",
			"linkPerson", "phone", "fax", "email");

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18119;
		PrintStream log = new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/register", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> request = new TreeMap<>();
			for (String pair : body.split("&&")) {
				int eq = pair.indexOf('=');
				if (eq < 0)
					continue;
				String key = pair.substring(0, eq), value = pair.substring(eq + 1);
				if (TEXT.contains(key))
					value = URLDecoder.decode(URLDecoder.decode(value, "utf-8"), "utf-8");
				request.put(key, value);
			}
			log.println("refused " + request);
			byte[] answer = "failed".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, answer.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		log.println("registration server stand-in (always refuses) on 127.0.0.1:" + port);
	}
}
