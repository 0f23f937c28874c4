/*
 * Chains two service managers. The back root serves the echo servlet. The front root maps
 * /servlet/ to the JRunConnector servlet, whose args point at the back root's proxy port, so a
 * request to the front's web port is forwarded to the echo servlet. The test checks the status, a
 * single header, the body, and that both repeated X-Twice headers arrive.
 */
package com.velberen.jrunconn;

import static com.velberen.jrunnsapi2.JRunNSAPITest.ECHO;
import static com.velberen.jrunnsapi2.JRunNSAPITest.echoRoot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velberen.TestRoot;

import java.net.Socket;

import org.junit.Test;

/** The connector servlet in this engine's web service, forwarding to the proxy service of a second service manager. */
public class JRunConnectorTest {

	@Test(timeout = 90000)
	public void webServiceForwardsThroughConnector() throws Exception {
		// Try-with-resources closes front before back.
		try (TestRoot back = echoRoot(); TestRoot front = new TestRoot()) {
			String props = "services/jse/properties/";
			front.set(props + "rules.properties", "/servlet/", "conn");
			front.set(props + "servlets.properties", "servlet.conn.code", JRunConnector.class.getName());
			front.set(props + "servlets.properties", "servlet.conn.args", "proxyhost=127.0.0.1,proxyport=" + back.proxyPort);
			front.start();
			TestRoot.Response res = front.get(ECHO + "?a=6");
			assertEquals(res.body, 200, res.status);
			assertEquals("yes", res.headers.get("x-echo"));
			assertEquals("GET a=6", res.body);
			try (Socket s = new Socket("127.0.0.1", front.webPort)) {
				s.getOutputStream().write(("GET " + ECHO + " HTTP/1.0\r\n\r\n").getBytes());
				// The raw bytes are read because TestRoot's headers map holds one value per name
				// and cannot show both X-Twice lines.
				String raw = new String(s.getInputStream().readAllBytes());
				assertTrue(raw, raw.contains("X-Twice: 1\r\nX-Twice: 2\r\n"));
			}
		}
	}
}
