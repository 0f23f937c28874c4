/*
 * Contract for taking a proxied socket with its header block, checking or mapping requests by host
 * and port, and shutting down.
 */
package com.velberen.jrun.service.proxy;

import java.io.IOException;
import java.net.Socket;

public interface JRunProxyAcceptor {
    void handleProxyConnection(Socket conn, String headerBlock) throws IOException;
    boolean mapRequestCheck(String host, String IP, String port);
    void destroyAll();
    String [] mapRequest(String uri, String host, String port);
}
