package com.velberen.jrunnsapi2;

import static org.junit.Assert.assertTrue;

import com.velberen.TestRoot;
import com.velberen.jrun.service.proxy.EchoServlet;

import java.io.File;

import org.junit.Test;

/** The Netscape server's part is played here: it sets the request's properties, calls run() and reads the response. */
public class JRunNSAPITest {
	public static final String ECHO = "/servlet/" + EchoServlet.class.getName();

	/** A request for the echo servlet; with a body it is a form POST. */
	public static JRunNSAPI applet(String query, String body) {
		JRunNSAPI a = new JRunNSAPI();
		a.request.setProperty("method", body == null ? "GET" : "POST");
		a.request.setProperty("uri", ECHO);
		a.request.setProperty("protocol", "HTTP/1.0");
		a.headers.setProperty("host", "localhost:80");
		if (query != null) {
			a.request.setProperty("query", query);
		}
		if (body != null) {
			a.headers.setProperty("content-type", "application/x-www-form-urlencoded");
			a.headers.setProperty("content-length", "" + body.length());
			a.body = body.getBytes();
		}
		return a;
	}

	/** Asserts a 200 response with the echo servlet's header and the given body. */
	public static void assertEcho(JRunNSAPI a, String body) {
		String res = a.response.toString();
		assertTrue(res, res.startsWith("HTTP/1.0 200 ") && res.toLowerCase().contains("x-echo: yes") && res.endsWith("\r\n\r\n" + body));
	}

	/** A started copy of the root serving the echo servlet; its proxy service drops a connection idle for 5 s, so a lost request fails instead of hanging. */
	public static TestRoot echoRoot() throws Exception {
		TestRoot r = new TestRoot();
		try {
			r.set("properties/services/jcp/endpoint.properties", "endpoint.main.timeout", "5");
			r.addServlet(EchoServlet.class);
			r.start();
			return r;
		} catch (Exception e) {
			r.close();
			throw e;
		}
	}

	private static void reset() {
		JRunNSAPI.jrunInited = false;
		JRunNSAPI.serverMode = true;
		JRunNSAPI.systemShutdown = false;
	}

	@Test(timeout = 60000)
	public void proxyMode() throws Exception {
		try (TestRoot r = echoRoot()) {
			reset();
			JRunNSAPI a = applet("a=3", null);
			a.config.setProperty("proxyhost", "127.0.0.1");
			a.config.setProperty("proxyport", "" + r.proxyPort);
			a.run();
			assertEcho(a, "GET a=3");
		}
	}

	@Test(timeout = 60000)
	public void inProcessAndShutdown() throws Exception {
		try (TestRoot r = new TestRoot()) {
			// not started: the copy's servlet engine properties are loaded in this process
			r.set("services/jse/properties/jrun.properties", "rootdir", new File(r.jsm, "services/jse").getPath());
			reset();
			JRunNSAPI a = applet(null, "a=4");
			a.config.setProperty("inproc", "true");
			a.config.setProperty("propsdir", new File(r.jsm, "services/jse/properties").getPath());
			a.config.setProperty("shutdown", "/jrun-shutdown");
			a.run();
			assertEcho(a, "POST a=4");

			JRunNSAPI s = applet(null, null);
			s.request.setProperty("uri", "/jrun-shutdown");
			s.run();
			JRunNSAPI after = applet("a=5", null);
			after.run();
			assertTrue(s.response.toString(), s.response.toString().contains("has shutdown"));
			assertTrue(after.response.toString(), after.response.toString().contains("has shutdown"));
		} finally {
			reset();
		}
	}
}
