package com.velberen.jrun.service;

import java.io.IOException;
import java.net.Socket;

/**
* Basic TcpEndpoint. This Endpoint is used by TcpServiceEndpoint to send data
* over a TCP/IP socket connection.
**/
public class TcpEndpoint extends Endpoint {
  private Socket socket;

  /**
   * Close errors are ignored, so releasing an already closed endpoint is harmless.
   */
  public void release() {
    try {
      socket.close();
    } catch (IOException ioe) {
    }
  }

  TcpEndpoint(Socket sock) {
    socket = sock;
  }

  /**
   * Returns the underlying <code>Socket</code> of this
   * <code>Endpoint</code>.
  **/
  public Socket getSocket() {
    return socket;
  }
}
