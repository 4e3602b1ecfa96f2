package com.e3.web;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Test double for the servlet objects the actions use: request parameters and attributes, one
 * session, and a response whose written text is kept.
 */
public class ServletDouble {
	public final Map<String, String> params = new HashMap<String, String>();
	public final Map<String, Object> attributes = new HashMap<String, Object>();
	private final Map<String, Object> sessionAttributes = new HashMap<String, Object>();
	private StringWriter out = new StringWriter();

	public final HttpSession session = proxy(HttpSession.class, (p, m, a) -> {
		switch (m.getName()) {
		case "getAttribute": return sessionAttributes.get(a[0]);
		case "setAttribute": sessionAttributes.put((String) a[0], a[1]); return null;
		case "getId": return "test-session";
		default: return null;
		}
	});

	public final HttpServletRequest request = proxy(HttpServletRequest.class, (p, m, a) -> {
		switch (m.getName()) {
		case "getParameter": return params.get(a[0]);
		case "getAttribute": return attributes.get(a[0]);
		case "setAttribute": attributes.put((String) a[0], a[1]); return null;
		case "getSession": return session;
		case "getRemoteAddr": return "127.0.0.1";
		default: return null;
		}
	});

	public final HttpServletResponse response = proxy(HttpServletResponse.class, (p, m, a) -> {
		if (m.getName().equals("getWriter")) return new PrintWriter(out);
		return null;
	});

	/** Sets the parameters of the next request (name, value, name, value, ...) and clears the last answer. */
	public ServletDouble with(String... nameValues) {
		params.clear();
		attributes.clear();
		out = new StringWriter();
		for (int i = 0; i < nameValues.length; i += 2) params.put(nameValues[i], nameValues[i + 1]);
		return this;
	}

	public String written() {
		return out.toString();
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(ServletDouble.class.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			Object result = handler.invoke(p, m, a);
			if (result == null && m.getReturnType() == boolean.class) return false;
			if (result == null && m.getReturnType() == int.class) return 0;
			return result;
		});
	}
}
