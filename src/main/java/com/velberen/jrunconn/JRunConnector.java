/*
 * Acts as a servlet that hands each request to a proxy connector: init reads the proxy host and
 * port from init parameters and sets up a separate JRunConnector with them, and service wraps each
 * request and response in a JRunConnectorConnection and passes it to that instance's
 * handleConnection.
 */
package com.velberen.jrunconn;

import com.velberen.jrun.service.proxy.JRunProxyConnector;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JRunConnector extends JRunProxyConnector implements Servlet
{

	private ServletConfig config;
private JRunConnector proxyConn;

	
	public void destroy() {
	}

	public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
		// The casts assume HTTP requests and responses; any other kind throws ClassCastException.
		JRunConnectorConnection conn = new JRunConnectorConnection((HttpServletRequest)req,(HttpServletResponse)res);
		proxyConn.handleConnection(conn);		
	}

	public void init(ServletConfig config) {
		this.config = config;
		String host = config.getInitParameter("proxyhost");
		if(host == null) {
			System.err.println("'proxyhost' init parameter not specified, using '127.0.0.1'.");
			host = "127.0.0.1";		
		}
		
		int port = 8081;
		try {
			// A missing parameter makes parseInt throw on null, and non-numeric text throws too;
			// either way port stays 8081.
			port = Integer.parseInt(config.getInitParameter("proxyport"));
		} catch(Exception e) {
			System.err.println("'proxyport' init parameter not specified, using '"+port+"'.");
		}

		proxyConn = new JRunConnector();
		proxyConn.init(host,port);
	}

	public ServletConfig getServletConfig() { return config; }

	public String getServletInfo() { return "JRun Proxy Connector Servlet v1.0"; }
}
