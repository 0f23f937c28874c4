/*
 * Socket whose input stream lets a reader push back one byte it has read.
 */
package com.velberen.jrun.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.Socket;

public class PushbackSocket extends Socket {
	InputStream in = null;

	public InputStream getInputStream() throws IOException {
		// Built once and then reused, so a byte pushed back is still there on the next
		// getInputStream() call.
		if (in == null) {
			in = new PushbackInputStream(super.getInputStream(),1);
		}

		return in;
	}
}
