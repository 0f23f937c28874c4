package com.velberen.jrun.service.proxy;

/**
 * A proxy service a connector talks to: its host and port.
 */
public class JRunProxyIdentifier {
	private String host;
	private int port;

	public JRunProxyIdentifier(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
