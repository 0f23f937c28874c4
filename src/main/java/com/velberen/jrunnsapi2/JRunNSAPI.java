package com.velberen.jrunnsapi2;

import java.io.IOException;
import java.io.PrintStream;

import netscape.server.applet.HttpApplet;
import netscape.server.applet.ServerApplet;

/**
 * This class handles connection with the local server, or the proxy server.
 */
public class JRunNSAPI extends HttpApplet {

	//--- Static Variables ---------------------------------------
	
	/**
	 * URI part that shuts the system down when requested
	 */
	protected static String shutdownCommand;
	
	/**
	 * Controls whether or not the system is shutdown
	 */
	protected static boolean systemShutdown = false;
	
	/**
	 * should servlets be executed in our local server, or should we talk to a proxy server?
	 */
	protected static boolean serverMode = true;
	
	/**
	 * has JRunNSAPIDirect or JRunNSAPIProxy been init'ed yet
	 */
	protected static boolean jrunInited = false;
	
	public int startResponse() throws IOException {
		return super.startResponse();
	}
	
	/**
	 * Required method that is called when a servlet request is made.
	 */
	public void run() throws Exception {
		// if the server had been shutdown, report an error
		if(systemShutdown) {
			sendError();
			return;
		}
		
		// we need to see if JRunNSAPIDirect or JRunNSAPIProxy has been initialized yet
		if(!jrunInited) {
			shutdownCommand = getConfigProperty("shutdown");

			// get the server mode from the in process parameter.
			try {
				if(Boolean.valueOf(getConfigProperty("inproc")).booleanValue()) {
					serverMode = false;
				}
			} catch(Exception e) {
				serverMode = true;
			}
			
			if(serverMode) {
				int port = 8080;
				try {
					port = Integer.parseInt(getConfigProperty("proxyport"));
				} catch(Exception e) {
				}
				String host = getConfigProperty("proxyhost");
				if(host == null) {
					host = "localhost";
				}
				
				JRunNSAPIProxy.Init(host, port);
				jrunInited = true;
			} else {
				String propsDir;
				if((propsDir = getConfigProperty("propsdir")) != null) {
					JRunNSAPIDirect.Init(propsDir);
					jrunInited = true;
				}
			}
		}

		if(shutdownCommand != null && !serverMode) {
			String uri = getRequestProperty("uri");
			if(uri != null && uri.indexOf(shutdownCommand) != -1) {
				systemShutdown = true;
				JRunNSAPIDirect.DestroyAll();
				sendError();
				return;
			}
		}
		
		// now perform the servlet request with given mode
		if(!serverMode) {
			JRunNSAPIDirect.HandleConnection(this);
		} else {
			JRunNSAPIProxy.HandleConnection(this);
		}
	}
		
	/**
	 * sends an error message saying that the server has been shutdown
	 */
	private void sendError() throws IOException {
		returnNormalResponse("text/html");
		PrintStream out = getOutputStream();
		out.print("<head><title>");
		out.print("JRun Servlet Engine");
		out.println("</title></head>");
		out.println("<body><center><h2>JRun Servlet Engine has shutdown.</h2></center></body></html>");
		out.flush();
		return;
	}
}
