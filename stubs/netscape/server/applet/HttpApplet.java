/*
 * STAND-IN: the Netscape server's HTTP applet class, which can't be had; see ServerApplet.
 */
package netscape.server.applet;

import java.io.IOException;

public abstract class HttpApplet extends ServerApplet {
	/** a 200 response of the given content type */
	public boolean returnNormalResponse(String contentType) throws IOException {
		setStatus(200, "OK");
		setResponseProperty("content-type", contentType);
		return startResponse() == 0;
	}
}
