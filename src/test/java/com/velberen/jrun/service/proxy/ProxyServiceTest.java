/*
 * Tests JRunProxyConnector against a proxy service. The connector is initialised with a host and
 * port, then each request is built by applet(), wrapped in a JRunNSAPIConnection and handled, and
 * its response buffer is checked. The cases are GET and POST, request mapping, and destroyAll.
 * They also cover idle connections below the licence limit, an unreachable port, and a
 * hand-written one-connection proxy that answers only map requests.
 */
package com.velberen.jrun.service.proxy;

import static com.velberen.jrunnsapi2.JRunNSAPITest.applet;
import static com.velberen.jrunnsapi2.JRunNSAPITest.assertEcho;
import static com.velberen.jrunnsapi2.JRunNSAPITest.echoRoot;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;

import com.velberen.TestRoot;
import com.velberen.jrunnsapi2.JRunNSAPI;
import com.velberen.jrunnsapi2.JRunNSAPIConnection;

import java.io.DataInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** JRunProxyConnector against the proxy service; the Netscape connection over the applet stand-in plays the web server. */
public class ProxyServiceTest {

	/**
	 * Returns the same JRunNSAPI object, so the caller can read the response that handleConnection
	 * wrote into it.
	 */
	private static JRunNSAPI send(JRunProxyConnector c, JRunNSAPI a) {
		c.handleConnection(new JRunNSAPIConnection(a));
		return a;
	}

	@Test(timeout = 60000)
	public void connectorAgainstProxyService() throws Exception {
		try (TestRoot r = echoRoot()) {
			JRunProxyConnector c = new JRunProxyConnector();
			c.init("127.0.0.1", r.proxyPort);

			assertEcho(send(c, applet("a=1", null)), "GET a=1");
			assertEcho(send(c, applet(null, "a=2")), "POST a=2");
			// The proxy service maps /servlet/Foo to four strings, and the test expects them in
			// exactly this order.
			assertArrayEquals(new String[] {"Foo", "prefix-root", "/servlet", "Foo"}, c.mapRequest("/servlet/Foo", "", ""));
			assertTrue(c.mapRequestCheck("/servlet/Foo", "", ""));

			c.destroyAll();
			String res = "";
			// destroyAll may take effect only later, so the request is retried up to 50 times,
			// sleeping 100 ms after each try, about 5 seconds in all. The loop stops once the echo
			// ends with " destroyed".
			for (int i = 0; i < 50 && !res.endsWith(" destroyed"); i++, Thread.sleep(100)) {
				res = send(c, applet("a=3", null)).response.toString();
			}
			assertTrue(res, res.endsWith("GET a=3 destroyed"));
		}
	}

	/** Four idle connections hold workers in their reads; the fifth, below the licensed five, is still accepted at once (the service drops idle ones after 5 s). */
	@Test(timeout = 60000)
	public void answeredWhileWorkersHoldIdleConnections() throws Exception {
		try (TestRoot r = echoRoot()) {
			// Four sockets opened 200 ms apart give the service time to hand each one to a worker
			// that then blocks reading it.
			Socket[] idle = new Socket[4];
			for (int i = 0; i < idle.length; i++) {
				idle[i] = new Socket("127.0.0.1", r.proxyPort);
				Thread.sleep(200);
			}
			long start = System.currentTimeMillis();
			JRunProxyConnector c = new JRunProxyConnector();
			c.init("127.0.0.1", r.proxyPort);
			assertEcho(send(c, applet("a=1", null)), "GET a=1");
			// The integer division is 0 only if the request finished in under 4000 ms, which is
			// before the 5 second idle drop could free a worker. For example, 3999 ms gives 0 and
			// 4000 ms gives 1.
			assertEquals(0, (System.currentTimeMillis() - start) / 4000);
			for (Socket s : idle) {
				s.close();
			}
		}
	}

	@Test(timeout = 30000)
	public void unreachableProxyAnswers503WithoutTrace() throws Exception {
		int port;
		// Binding to port 0 gets a free port, and closing the socket leaves nothing listening on
		// it.
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		JRunProxyConnector c = new JRunProxyConnector();
		c.init("127.0.0.1", port);
		String res = send(c, applet("a=1", null)).response.toString();
		// The connector must turn the failed connection into a 503 page that contains no exception
		// text.
		assertTrue(res, res.contains("503 Service Unavailable") && !res.contains("Exception"));
	}

	/** A one-connection proxy answering map requests; the connector must keep using its pooled socket. */
	@Test(timeout = 10000)
	public void mapRequestKeepsPooledSocket() throws Exception {
		String[] mapped = {"/m/x", "prefix", "/m", "m"};
		// Bound to loopback with a backlog of 50, so connections beyond the first one accepted
		// wait unserved.
		try (ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			JRunProxyConnector c = new JRunProxyConnector();
			c.init("127.0.0.1", ss.getLocalPort());
			// Accepts one connection made during init; only this socket is ever answered.
			Socket s = ss.accept();
			new Thread(() -> {
				try {
					DataInputStream in = new DataInputStream(s.getInputStream());
					while (true) {
						// A map request is followed by three length-prefixed fields, which are
						// skipped. Each reply uses a fresh ObjectOutputStream for the mapped
						// array. Any other int read is ignored, and the thread ends when a read
						// fails after the socket closes.
						if (in.readInt() == JRunProxyProtocol.PROXY_MAP) {
							for (int i = 0; i < 3; i++) {
								in.skipBytes(in.readInt());
							}
							ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
							oos.writeObject(mapped);
							oos.flush();
						}
					}
				} catch (Exception end) {
				}
			}).start();
			assertArrayEquals(mapped, c.mapRequest("/m/x", "", ""));
			// After the server socket closes, the second call can only succeed by reusing the one
			// pooled socket that is served.
			ss.close(); // the other pooled connections are never served
			assertArrayEquals(mapped, c.mapRequest("/m/x", "", ""));
			s.close();
		}
	}
}
