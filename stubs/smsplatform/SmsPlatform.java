// Stand-in for the SMS platform's web service (T6 SMS), which this machine cannot reach.
// A small SOAP 1.1 server on 127.0.0.1: it serves its WSDL on GET and answers, from its own
// account settings, the operations the code invokes with xfire's Client:
//   checkExtendCode(logonName, password)             -> status digit first, the account's extension last
//   sendSms(logonName, password, extendCode, phoneNumbers, content) -> status digit first, then the count sent
// Status: 0 ok, 2 no extension, 3 wrong name or password, 4 wrong extension. The password is taken
// as typed or as its MD5 hex (the form the console stores). Each message sent is appended to the
// record file as "<phone>\t<extendCode>\t<content>".
// Start: java stubs/smsplatform/SmsPlatform.java <port> <recordFile> <logonName> <password> <extendCode>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * main keeps its arguments in static fields, which the single handler reads on every request. A
 * GET gets a WSDL built from OPS, addressed at the request's own path. Any other method goes to
 * answer, which takes the first element under the SOAP Body as the operation and its child
 * elements, in order, as positional arguments, whose count must match OPS. The password is checked
 * before the extension, so a wrong password gives 3 even when no extension is set. sendSms splits
 * the phones on commas, semicolons or whitespace, so "a; b" yields "02". Any exception becomes a
 * 500 SOAP fault, and reply closes each exchange.
 */
public class SmsPlatform {
	static final String NS = "http://sms.platform";
	static final Map<String, Integer> OPS = new TreeMap<>(Map.of("checkExtendCode", 2, "sendSms", 5));
	static String record, logonName, password, extendCode;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		record = args[1];
		logonName = args[2];
		password = args[3];
		extendCode = args[4];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			try {
				if ("GET".equals(ex.getRequestMethod())) {
					reply(ex, 200, wsdl("http://127.0.0.1:" + port + ex.getRequestURI().getPath()));
				} else {
					reply(ex, 200, answer(ex.getRequestBody().readAllBytes()));
				}
			} catch (Exception e) {
				e.printStackTrace();
				reply(ex, 500, envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + e
						+ "</faultstring></soap:Fault>"));
			}
		});
		server.start();
		System.out.println("SMS platform stand-in on 127.0.0.1:" + port);
	}

	static String answer(byte[] request) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Element body = (Element) f.newDocumentBuilder().parse(new ByteArrayInputStream(request))
				.getElementsByTagNameNS("*", "Body").item(0);
		Element call = firstElement(body.getFirstChild());
		List<String> in = new ArrayList<>();
		for (Element e = firstElement(call.getFirstChild()); e != null; e = firstElement(e.getNextSibling())) {
			in.add(e.getTextContent());
		}
		String op = call.getLocalName(), out;
		if (!OPS.containsKey(op) || in.size() != OPS.get(op)) {
			throw new IllegalArgumentException("unknown operation " + op + " with " + in.size() + " arguments");
		}
		if (!logonName.equals(in.get(0)) || !(password.equals(in.get(1)) || md5(password).equals(in.get(1)))) {
			out = "3";
		} else if (extendCode.isEmpty()) {
			out = "2";
		} else if (op.equals("checkExtendCode")) {
			out = "0" + extendCode;
		} else if (!extendCode.equals(in.get(2))) {
			out = "4";
		} else {
			int n = 0;
			try (OutputStream o = new FileOutputStream(record, true)) {
				for (String phone : in.get(3).split("[,;\\s]+")) {
					if (!phone.isEmpty()) {
						o.write((phone + "\t" + in.get(2) + "\t" + in.get(4) + "\n").getBytes(StandardCharsets.UTF_8));
						n++;
					}
				}
			}
			out = "0" + n;
		}
		return envelope("<" + op + "Response xmlns=\"" + NS + "\"><out>" + out + "</out></" + op + "Response>");
	}

	static Element firstElement(Node n) {
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
			n = n.getNextSibling();
		}
		return (Element) n;
	}

	static String md5(String s) throws Exception {
		StringBuilder b = new StringBuilder();
		for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
			b.append(String.format("%02x", x));
		}
		return b.toString();
	}

	static String envelope(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
	}

	static String wsdl(String address) {
		StringBuilder types = new StringBuilder(), msgs = new StringBuilder(), ports = new StringBuilder(),
				binds = new StringBuilder();
		for (Map.Entry<String, Integer> op : OPS.entrySet()) {
			String n = op.getKey();
			types.append("<xsd:element name=\"").append(n).append("\"><xsd:complexType><xsd:sequence>");
			for (int i = 0; i < op.getValue(); i++) {
				types.append("<xsd:element name=\"in").append(i)
						.append("\" type=\"xsd:string\" nillable=\"true\" minOccurs=\"1\" maxOccurs=\"1\"/>");
			}
			types.append("</xsd:sequence></xsd:complexType></xsd:element><xsd:element name=\"").append(n)
					.append("Response\"><xsd:complexType><xsd:sequence><xsd:element name=\"out\" type=\"xsd:string\""
							+ " nillable=\"true\" minOccurs=\"1\" maxOccurs=\"1\"/></xsd:sequence></xsd:complexType></xsd:element>");
			msgs.append("<wsdl:message name=\"").append(n).append("Request\"><wsdl:part name=\"parameters\" element=\"tns:")
					.append(n).append("\"/></wsdl:message><wsdl:message name=\"").append(n)
					.append("Response\"><wsdl:part name=\"parameters\" element=\"tns:").append(n)
					.append("Response\"/></wsdl:message>");
			ports.append("<wsdl:operation name=\"").append(n).append("\"><wsdl:input message=\"tns:").append(n)
					.append("Request\"/><wsdl:output message=\"tns:").append(n).append("Response\"/></wsdl:operation>");
			binds.append("<wsdl:operation name=\"").append(n).append("\"><soap:operation soapAction=\"\"/>"
					+ "<wsdl:input><soap:body use=\"literal\"/></wsdl:input><wsdl:output><soap:body use=\"literal\"/>"
					+ "</wsdl:output></wsdl:operation>");
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><wsdl:definitions targetNamespace=\"" + NS + "\" xmlns:tns=\""
				+ NS + "\" xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><wsdl:types><xsd:schema targetNamespace=\"" + NS
				+ "\" elementFormDefault=\"qualified\" attributeFormDefault=\"qualified\">" + types
				+ "</xsd:schema></wsdl:types>" + msgs + "<wsdl:portType name=\"SmsServicePortType\">" + ports
				+ "</wsdl:portType><wsdl:binding name=\"SmsServiceHttpBinding\" type=\"tns:SmsServicePortType\">"
				+ "<soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>" + binds
				+ "</wsdl:binding><wsdl:service name=\"SmsService\"><wsdl:port name=\"SmsServiceHttpPort\""
				+ " binding=\"tns:SmsServiceHttpBinding\"><soap:address location=\"" + address + "\"/></wsdl:port>"
				+ "</wsdl:service></wsdl:definitions>";
	}

	static void reply(HttpExchange ex, int code, String text) {
		try (HttpExchange e = ex) {
			byte[] b = text.getBytes(StandardCharsets.UTF_8);
			e.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			e.sendResponseHeaders(code, b.length);
			e.getResponseBody().write(b);
		} catch (Exception ignored) {
		}
	}
}
