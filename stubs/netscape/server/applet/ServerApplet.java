/*
 * STAND-IN: the Netscape server's own applet class, which can't be had. It holds only the members
 * the jrunnsapi2 connector calls. The "server" (a test or an example) fills in the request's
 * properties, calls run(), and reads what was written to the client from the response.
 */
package netscape.server.applet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;

public abstract class ServerApplet {
	/** the obj.conf Service line's parameters (inproc, propsdir, proxyhost, ...) */
	public Properties config = new Properties();
	/** the request line: method, uri, query, protocol */
	public Properties request = new Properties();
	/** request headers, lower-case names */
	public Properties headers = new Properties();
	/** client properties: ip, dns */
	public Properties client = new Properties();
	/** server properties; "docroot" is what translateURI maps under */
	public Properties server = new Properties();
	public Properties responseProperties = new Properties();
	public byte[] body = new byte[0];
	/** all that was written to the client, the status line and headers included */
	public ByteArrayOutputStream response = new ByteArrayOutputStream();
	public int status = 200;
	public String reason = "OK";
	private PrintStream out = new PrintStream(response, true);

	public abstract void run() throws Exception;

	public String getConfigProperty(String name) {
		return config.getProperty(name);
	}

	public String getRequestProperty(String name) {
		return request.getProperty(name);
	}

	public String getHeader(String name) {
		return headers.getProperty(name);
	}

	public String getClientProperty(String name) {
		return client.getProperty(name);
	}

	public String getServerProperty(String name) {
		return server.getProperty(name);
	}

	public String getMethod() {
		return request.getProperty("method");
	}

	public String translateURI(String uri) {
		return server.getProperty("docroot") + uri;
	}

	public InputStream getInputStream() throws IOException {
		return new ByteArrayInputStream(body);
	}

	public PrintStream getOutputStream() throws IOException {
		return out;
	}

	public void setStatus(int status, String reason) {
		this.status = status;
		this.reason = reason;
	}

	public void setResponseProperty(String name, String value) {
		responseProperties.put(name, value);
	}

	/** writes the status line and the response properties to the client */
	public int startResponse() throws IOException {
		out.print("HTTP/1.0 " + status + " " + reason + "\r\n");
		for (Enumeration e = responseProperties.keys(); e.hasMoreElements(); ) {
			String name = (String) e.nextElement();
			out.print(name + ": " + responseProperties.getProperty(name) + "\r\n");
		}
		out.print("\r\n");
		return 0;
	}
}
