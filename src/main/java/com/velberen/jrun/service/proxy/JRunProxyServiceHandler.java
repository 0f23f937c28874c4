/*
 * Serves one incoming connection per call by reading an opcode and dispatching to the JRunGeneric
 * obtained during init. init loads proxy.properties from the properties directory under
 * service.rootdir. It then resolves the JSE service named by jseserviceid, falling back to "jse",
 * and takes its JRunGeneric; if the name resolves to null, jrun stays null. MAP replies with a
 * serialized String[], MAP_CHECK with the int 1 or 0, and SERVICE hands the socket and header
 * block to handleProxyConnection.
 */
package com.velberen.jrun.service.proxy;

import com.velberen.jrun.JRunGeneric;
import com.velberen.jrun.service.Endpoint;
import com.velberen.jrun.service.EndpointHandler;
import com.velberen.jrun.service.NetworkService;
import com.velberen.jrun.service.ServiceEndpoint;
import com.velberen.jrun.service.TcpEndpoint;
import com.velberen.jrun.service.jrunse.JRunSEService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Properties;

/**
 * The <code>EndpointHandler</code> for JProxy remote connections
 */
public class JRunProxyServiceHandler implements EndpointHandler, JRunProxyProtocol {

	JRunGeneric jrun;

	public JRunProxyServiceHandler() {
	}

	public void handleRequest(Endpoint e) throws IOException {
		Socket s = ((TcpEndpoint) e).getSocket();
		// Disables Nagle's algorithm so that small replies are sent immediately.
		s.setTcpNoDelay(true);

		DataInputStream dis = new DataInputStream(s.getInputStream());
		int operation = dis.readInt();

		switch (operation) {

		// The opcode is consumed and no reply is written.
		case PROXY_PING:
			break;

		case PROXY_MAP:
			ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
			// Java evaluates arguments left to right, so the three reads match the order filePath,
			// serverName, clientAddr.
			oos.writeObject(jrun.mapRequest(readString(dis), readString(dis), readString(dis)));
			oos.flush();
			break;

		case PROXY_MAP_CHECK:
			DataOutputStream dos = new DataOutputStream(s.getOutputStream());
			dos.writeInt(jrun.mapRequestCheck(readString(dis), readString(dis), readString(dis)) ? 1 : 0);
			dos.flush();
			break;

		case PROXY_DESTROYALL:
			jrun.destroyAll();
			break;

		// Ends the whole JVM after destroyAll has run.
		case PROXY_DESTROYALL_QUIT:
			jrun.destroyAll();
			System.exit(0);
			break;

		case PROXY_SERVICE:
			String headerBlock = readString(dis);
			jrun.handleProxyConnection(s, headerBlock);
			break;
		}
	}

	/**
	 * Reads an int length, then exactly that many bytes, and decodes them with the platform
	 * default charset.
	 */
	private String readString(DataInputStream dis) throws IOException {
		byte[] b = new byte[dis.readInt()];
		dis.readFully(b);
		return new String(b);
	}

	public void init(NetworkService ns, ServiceEndpoint se) {
		// get the configuration for this proxy server
		Properties serverProps = se.getProperties();
		Properties props = new Properties();
		FileInputStream fis = null;
		try {
			props.load(fis = new FileInputStream(serverProps.getProperty("service.rootdir") + File.separator
					+ "properties" + File.separator + "proxy.properties"));

		} catch (Exception ex) {
			System.err.println("JRunProxyServiceHandler: could not load properties (" + ex.getMessage() + ")");
		} finally {
			try {
				// fis stays null when the open fails, and the resulting NullPointerException is
				// ignored here.
				fis.close();
			} catch (Exception ignore) {
			}
		}
		String jseServiceID = props.getProperty("jseserviceid");
		if (jseServiceID == null) {
			System.err.println("JRunProxyServiceHandler: no 'jseserviceid' property defined, using 'jse'.");
			jseServiceID = "jse";
		}
		JRunSEService jrse = (JRunSEService) ns.resolveName(jseServiceID);
		if (jrse != null) {
			jrun = jrse.getJRun();
		}
	}

	public void shutdown() {
	}
}
