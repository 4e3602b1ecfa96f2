/*
 * Builds the three servlet interfaces as dynamic proxies whose handlers dispatch on the method
 * name to maps and buffers held by this instance. Any method not listed returns null, which proxy
 * turns into false or 0 where the result is boolean or int. The request's getSession always
 * returns the same session proxy, so session attributes persist across calls. with clears the
 * request parameters, attributes, headers and output before each call. The static sql and count
 * helpers run raw SQL through the project's Hibernate session to set up and check rows.
 */
package com.e3.web;

import com.e3.db.E3HibernateUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.hibernate.SQLQuery;

/**
 * Test double for the servlet objects the actions use: request parameters and attributes, one
 * session, and a response with one writer whose written text is kept (and the bytes, headers and error status it is
 * sent); with the tests' SQL for their own rows.
 */
public class ServletDouble {
	public final Map<String, String> params = new HashMap<String, String>();
	public final Map<String, Object> attributes = new HashMap<String, Object>();
	private final Map<String, Object> sessionAttributes = new HashMap<String, Object>();
	/**
	 * with replaces out and writer, and the getWriter handler reads the field at call time. Each
	 * request therefore writes to a fresh writer, and written shows only its text.
	 */
	private StringWriter out = new StringWriter();
	private PrintWriter writer = new PrintWriter(out);

	public final HttpSession session = proxy(HttpSession.class, (p, m, a) -> {
		switch (m.getName()) {
		case "getAttribute": return sessionAttributes.get(a[0]);
		case "setAttribute": sessionAttributes.put((String) a[0], a[1]); return null;
		case "getId": return "test-session";
		default: return null;
		}
	});

	/**
	 * A parameter that was not passed gives null. getSession returns the one session whether or
	 * not a create flag is given, and the remote address and method are fixed.
	 */
	public final HttpServletRequest request = proxy(HttpServletRequest.class, (p, m, a) -> {
		switch (m.getName()) {
		case "getParameter": return params.get(a[0]);
		case "getAttribute": return attributes.get(a[0]);
		case "setAttribute": attributes.put((String) a[0], a[1]); return null;
		case "getSession": return session;
		case "getRemoteAddr": return "127.0.0.1";
		case "getMethod": return "GET";
		default: return null;
		}
	});

	/** Headers set on the response; "status" holds the code of sendError. */
	public final Map<String, Object> headers = new HashMap<String, Object>();
	private ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	public final HttpServletResponse response = proxy(HttpServletResponse.class, (p, m, a) -> {
		switch (m.getName()) {
		case "getWriter": return writer;
		// Each call returns a new stream over the current bytes buffer, so sent shows everything
		// written since the last with.
		case "getOutputStream": return new ServletOutputStream() { public void write(int b) { bytes.write(b); } };
		case "setHeader": headers.put((String) a[0], a[1]); return null;
		// The sendError code shares the headers map under the key "status", so a test reads it
		// from headers.
		case "sendError": headers.put("status", a[0]); return null;
		default: return null;
		}
	});

	/** Sets the parameters of the next request (name, value, name, value, ...) and clears the last answer. */
	public ServletDouble with(String... nameValues) {
		params.clear();
		attributes.clear();
		headers.clear();
		bytes = new ByteArrayOutputStream();
		out = new StringWriter();
		writer = new PrintWriter(out);
		// Values are read in pairs, so a repeated name keeps its last value. An odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < nameValues.length; i += 2) params.put(nameValues[i], nameValues[i + 1]);
		return this;
	}

	public String written() {
		return out.toString();
	}

	/** The bytes sent through the response's output stream. */
	public byte[] sent() {
		return bytes.toByteArray();
	}

	/** Runs one SQL update with the values as its parameters, in its own transaction. */
	public static void sql(String sql, Object... values) {
		try {
			// getTransactSession starts the transaction that commitTransaction ends. If the update
			// throws, closeSession in finally still runs and nothing is committed.
			query(E3HibernateUtil.getTransactSession().createSQLQuery(sql), values).executeUpdate();
			E3HibernateUtil.commitTransaction();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	/** The number a "select count(*)" query gives with the values as its parameters. */
	public static int count(String sql, Object... values) {
		try {
			// The count comes back as a Number whose class depends on the driver, hence intValue.
			return ((Number) query(E3HibernateUtil.getSession().createSQLQuery(sql), values).uniqueResult()).intValue();
		} finally {
			E3HibernateUtil.closeSession();
		}
	}

	private static SQLQuery query(SQLQuery query, Object... values) {
		// Hibernate's SQLQuery numbers the ? placeholders from 0, so values bind in order starting
		// at index 0.
		for (int i = 0; i < values.length; i++) query.setParameter(i, values[i]);
		return query;
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		// Unboxing a null result for a primitive return type would throw NullPointerException, so
		// null becomes false for boolean and 0 for int. Only these two primitive types are mapped.
		return (T) Proxy.newProxyInstance(ServletDouble.class.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			Object result = handler.invoke(p, m, a);
			if (result == null && m.getReturnType() == boolean.class) return false;
			if (result == null && m.getReturnType() == int.class) return 0;
			return result;
		});
	}
}
