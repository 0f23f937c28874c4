/*
 * Runs a control listener on its own thread. It takes connections one at a time, accepts commands
 * only from a local peer, and reads one int command per connection. The shutdown command sets the
 * flag, closes the server socket so accept() fails, and calls ServiceManager.shutdown(). The ping
 * command gets a fixed int back.
 */
package com.velberen.jrun.service;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

class ServerManagerControlServer extends Thread {
	ServerSocket ss;
	int port;
	boolean shutdown;

	public ServerManagerControlServer(int listenPort,String bindAddr) throws IOException {
		
		// "*" passes a null address, which binds to every local interface; a backlog of 0 means
		// the platform default.
		if (bindAddr.equals("*")) {
			ss = new ServerSocket(listenPort,0,null);
		} else {
			ss = new ServerSocket(listenPort,0,InetAddress.getByName(bindAddr));
		}

		port = listenPort;
		shutdown = false;
	}


	public void handleConnection(Socket so) {
		// check to make sure we always have local connect.

		if (!(so.getInetAddress().equals(so.getLocalAddress())||((so.getInetAddress().getHostAddress().equals("127.0.0.1"))))) {
			return;
		}

		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(so.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(so.getOutputStream()));

			// Exactly one command is read from each connection; an unknown code gets no reply.
			int cmd = in.readInt();

			if (cmd == ServiceManager.SHUTDOWN_CODE) {
				// shutdown.

				shutdown = true;
				// Closing the socket makes the blocked accept() in run() throw, so the loop sees
				// the flag and ends.
				ss.close();
				ServiceManager.shutdown();
			} else if (cmd == ServiceManager.PING_CODE) {
				out.writeInt(42);
				out.flush();
			}

		} catch (IOException e) {
		}
	}

	public void run() {
		ServiceManager.log("ServerManagerControlServer starting on port " + port);
		for (;;) {
			if (shutdown) {
				break;
			}

			Socket so = null;

			// Each connection is closed in the finally block once it has been handled. I/O errors,
			// including the one caused by closing the socket, are ignored.
			try {
				so = ss.accept();
				handleConnection(so);
			} catch (IOException e) {
			} finally {
				try {
					if (so != null) {
						so.close();
					}
				} catch (Exception e2) {
				}
				
			}
		}
	}
}
