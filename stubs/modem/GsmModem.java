// Stand-in for a GSM modem on a serial port (E3 SMS), which this machine lacks. socat puts it
// behind a pseudo-terminal and RXTX opens that pseudo-terminal as the serial port:
//   socat PTY,link=/tmp/e3modem,raw,echo=0 EXEC:'java stubs/modem/GsmModem.java <recordFile> [imsi]'
//   java -Dgnu.io.rxtx.SerialPorts=/tmp/e3modem ...
// It reads commands ended by CR from stdin and answers on stdout, without echo:
//   AT, AT+CIMI (the IMSI given, ERROR when none: no SIM), AT+CMGF=0|1, AT+CSCS="GSM"|"UCS2",
//   AT+CSMP=..., AT+CMGS="<number>" (text mode only: prompts "> ", takes the text up to Ctrl-Z,
//   ESC cancels; a number that is not digits, with an optional leading +, gets ERROR). With CSCS
//   "UCS2" number and text are hex of UTF-16 units. Each message sent is
//   appended to the record file as "<number>\t<text>"; the reply is "+CMGS: <reference>".
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

public class GsmModem {
	public static void main(String[] args) throws Exception {
		String record = args[0], imsi = args.length > 1 ? args[1] : null;
		InputStream in = System.in;
		PrintStream out = new PrintStream(System.out, true, "ISO-8859-1");
		boolean text = false, ucs2 = false;
		int ref = 0;
		System.err.println("GSM modem stand-in ready");
		String line;
		while ((line = readUntil(in, '\r')) != null) {
			String cmd = line.trim().toUpperCase();
			if (cmd.isEmpty()) {
				continue;
			}
			String result = "OK";
			if (cmd.equals("AT")) {
			} else if (cmd.equals("AT+CIMI")) {
				result = imsi == null ? "ERROR" : imsi + "\r\n\r\nOK";
			} else if (cmd.matches("AT\\+CMGF=[01]")) {
				text = cmd.endsWith("1");
			} else if (cmd.matches("AT\\+CSCS=\"(GSM|UCS2|IRA)\"")) {
				ucs2 = cmd.contains("UCS2");
			} else if (cmd.startsWith("AT+CSMP=")) {
			} else if (cmd.matches("AT\\+CMGS=\"[0-9A-F+]+\"(,\\d+)?") && text && number(line, ucs2).matches("\\+?\\d+")) {
				String number = number(line, ucs2);
				out.print("\r\n> ");
				out.flush();
				StringBuilder body = new StringBuilder();
				int c;
				while ((c = in.read()) != -1 && c != 0x1A && c != 0x1B) {
					body.append((char) c);
				}
				if (c != 0x1A) {
					result = c == -1 ? null : "OK";
				} else {
					String msg = ucs2 ? fromUcs2(body.toString()) : new String(body.toString()
							.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
					try (OutputStream o = new FileOutputStream(record, true)) {
						o.write((number + "\t" + msg + "\n").getBytes(StandardCharsets.UTF_8));
					}
					result = "+CMGS: " + (++ref) + "\r\n\r\nOK";
				}
			} else {
				result = "ERROR";
			}
			if (result == null) {
				break;
			}
			out.print("\r\n" + result + "\r\n");
			out.flush();
		}
	}

	static String readUntil(InputStream in, char end) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != end) {
			b.write(c);
		}
		return c == -1 && b.size() == 0 ? null : b.toString("ISO-8859-1");
	}

	static String number(String line, boolean ucs2) {
		String number = line.trim().replaceAll("(?i)AT\\+CMGS=\"([^\"]+)\".*", "$1");
		return ucs2 ? fromUcs2(number) : number;
	}

	static String fromUcs2(String hex) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i + 4 <= hex.trim().length(); i += 4) {
			s.append((char) Integer.parseInt(hex.trim().substring(i, i + 4), 16));
		}
		return s.toString();
	}
}
