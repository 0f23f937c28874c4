/*
 * Server socket whose accepted connections are PushbackSocket instances, so a handler can push
 * back one byte it has read.
 */
package com.velberen.jrun.service;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PushbackServerSocket extends ServerSocket {

	public PushbackServerSocket(int listenPort,int backLog,InetAddress bindAddress) throws IOException {
		super(listenPort,backLog,bindAddress);
	}
 
	public Socket accept() throws IOException {
		// implAccept connects this unconnected socket to the incoming client.
		PushbackSocket s = new PushbackSocket();
		super.implAccept(s);
		return s;
	}
}
