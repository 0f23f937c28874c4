package com.velberen.jrun;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

/**
* JRunServletInputStream.java - Servlet input stream reading from a plain
* input stream; reads return -1 when no stream is set.
*/
public class JRunServletInputStream extends ServletInputStream {

	InputStream in = null;

	public JRunServletInputStream(InputStream in) {
		this.in = in;
	}

	/**
	 * With no stream set, every read reports end of stream, so the body reads as empty.
	 */
	public int read() throws IOException {
		if (in != null)
			return (in.read());
		else
			return -1;
	}
}
