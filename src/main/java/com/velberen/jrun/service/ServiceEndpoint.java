/*
 * Holds the settings for one bound endpoint, read by init() from the endpoint.main.* keys: handler
 * class, bind address, port and timeout. Subclasses do the actual binding and accepting through
 * bind(), getEndpoint() and close(). createEndpointHandler() makes a new handler from the
 * configured class name and ties it to the owning NetworkService and to this endpoint.
 */
package com.velberen.jrun.service;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

/**
 * a ServiceEndpoint provides an interface to a piece of incoming data. It
 * provides information about a bound socket and how to process it.
 */
public abstract class ServiceEndpoint implements Observer {
	/**
	 * Stays -1 until init() sets it.
	 */
	private int port = -1;
	private int timeout;
	private String bindAddress;
	private String hostInterface;
	private String endpointClassName;
	protected NetworkService service;
	private Properties properties;

	protected abstract void close() throws IOException;

	public String getInterface() {
		return hostInterface;
	}

	public void setInterface(String i) {
		hostInterface = i;
	}

	/**
	 * Reads properties, so it needs init() to have run first.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append(properties.getProperty("service.description")).append(" ");
		sb.append(properties.getProperty("service.version")).append(" by ");
		sb.append(properties.getProperty("service.vendor")).append(" ");

		return sb.toString();
	}

	protected abstract void bind() throws IOException, ConfigException;

	protected abstract Endpoint getEndpoint() throws IOException;

	public String getBindAddress() {
		return bindAddress;
	}

	public void setBindAddress(String bindAddress) {
		this.bindAddress = bindAddress;
	}

	public void setEndpointHandlerClass(String eph) {
		endpointClassName = eph;
	}

	public String getEndpointHandlerClass() {
		return endpointClassName;
	}

	/**
	 * Ignores every notification.
	 */
	public void update(Observable o, Object arg) {
	}

	/**
	 * Each call makes a new handler. Any failure is logged and gives null, so callers must check
	 * for null.
	 */
	public EndpointHandler createEndpointHandler() {
		try {
			EndpointHandler eh = (EndpointHandler) Class.forName(getEndpointHandlerClass()).newInstance();
			eh.init(service,this);
			return eh;
		} catch (Throwable t) {
			System.err.println("Creating Endpoint Handler: " + t.toString());
			return null;
		}
	}

	public Properties getProperties() {
		return properties;
	}

	public void init(NetworkService ns, Properties properties) {
		service = ns;
		this.properties = properties;
		this.setEndpointHandlerClass(this.properties.getProperty("endpoint.main.handler"));

		String bindAddress = this.properties.getProperty("endpoint.main.bindaddress");

		if (bindAddress != null) {
			// An empty address or "*" is stored as null.
			if ((bindAddress.length() == 0) || (bindAddress.equals("*"))) {
				bindAddress = null;
			}
		}

		setBindAddress(bindAddress);

		try {
			// A missing key makes parseInt throw, just as a non-numeric value does, so either one
			// falls back to port 8080.
			setPort(Integer.parseInt(this.properties.getProperty("endpoint.main.port")));
		} catch (Exception e) {
			System.err.println("Setting port: " + e.toString());
			setPort(8080);
		}

		try {
			// A missing or non-numeric timeout falls back to 300.
			setTimeout(Integer.parseInt(this.properties.getProperty("endpoint.main.timeout")));
		} catch (Exception e) {
			System.err.println("Setting timeout: " + e.toString());
			setTimeout(300);
		}
	}

	/**
	 * Returns the timeout.
	 * @return int
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * Sets the timeout.
	 * @param timeout The timeout to set
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}


	/**
	 * Returns the port.
	 * @return int
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Sets the port.
	 * @param port The port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}

}
