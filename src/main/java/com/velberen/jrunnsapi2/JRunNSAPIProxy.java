package com.velberen.jrunnsapi2;

import com.velberen.jrun.service.proxy.JRunProxyConnector;

/**
 * This class is used when the JRun NSAPI module is being
 *	run with the system running as a proxy.  It handles
 *	all of the JRunProxyConnector requests.
 */
public class JRunNSAPIProxy extends JRunProxyConnector {
    protected static JRunNSAPIProxy jrunNSAPIProxy;

	public static void HandleConnection(JRunNSAPI httpApplet) {
		try {
			jrunNSAPIProxy.handleConnection(new JRunNSAPIConnection(httpApplet));
		}catch(Exception e) {
			System.err.println("JRunNSAPIProxy.HandleConnection: "+e.toString());
		}
	}
	
	public static void DestroyAll() {
		jrunNSAPIProxy.destroyAll();
	}
	
	public static boolean MapRequest( String filePath, String serverName, String clientAddr ) {
		return jrunNSAPIProxy.mapRequestCheck(filePath,serverName,clientAddr);
	}

	public static void Init( String host, int port ) {
		jrunNSAPIProxy = new JRunNSAPIProxy();
		jrunNSAPIProxy.init( host, port );	
	}

}
