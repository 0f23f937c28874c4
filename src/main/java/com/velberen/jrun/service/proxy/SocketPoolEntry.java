/*
 * Pool slot pairing a socket, null until opened, with an availability flag.
 */
package com.velberen.jrun.service.proxy;

import java.net.Socket;

class SocketPoolEntry {
	public Socket sock = null;
	public boolean avail = true;
}
