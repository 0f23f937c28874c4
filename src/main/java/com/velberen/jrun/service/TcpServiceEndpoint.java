package com.velberen.jrun.service;

import com.velberen.util.StringUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Observable;
import java.util.Properties;

/**
 * Basic ServiceEndpoint using a ServerSocket.
 **/
public class TcpServiceEndpoint extends ServiceEndpoint {
  private ServerSocket serverSocket;

  private Properties p;

  /**
   *Address pattern of the clients that may connect, "*" for any.
   */
  private String allowedClients;

  /**
   *The backlog of the ServerSocket.
   */
  protected int backlog = 1000;

  protected void close() throws IOException {
    // an endpoint whose bind failed has no socket to close
    if (serverSocket != null)
      serverSocket.close();
  }

  /**
   * An unresolvable address leaves bindAddr null and does not stop the bind.
   */
  protected void bind() throws IOException, ConfigException {
    InetAddress bindAddr = null;

    try {
        if (getBindAddress() != null)
          bindAddr = InetAddress.getByName(getBindAddress());
    } catch (UnknownHostException uke) {
        // leave the bind address unset
    }

    serverSocket =
      new PushbackServerSocket(getPort(), backlog, bindAddr);

    // The timeout is configured in seconds, so 30 becomes 30000 ms. A value of 0 makes accept wait
    // indefinitely.
    serverSocket.setSoTimeout(getTimeout() * 1000);
  }

  // returns the correct endpoint
  protected Endpoint getEndpoint() throws IOException {
    Socket s = serverSocket.accept();

    // set Socket timeout
    s.setSoTimeout(getTimeout() * 1000);

    // allowedClients filters client addresses; "*" accepts any. Each connection is matched by
    // its numeric address only; a reverse-lookup name is not trusted.
    if (allowedClients != null && !allowedClients.equals("*") &&
      !StringUtils.matchString(allowedClients, s.getInetAddress().getHostAddress())) {
      s.close();
      throw new IOException("Can only accept connection from " + allowedClients +
        ", attempted from " + s.getInetAddress().getHostAddress());
    }

    // return new endpoint
    return new TcpEndpoint(s);
  }

  /**
   * Sets the <code>ServerSocket</code> object for this endpoint.
   * @param tcpSocket the ServerSocket to set.
   **/
  public void setServerSocket(ServerSocket tcpSocket) {
      serverSocket = tcpSocket;
  }

  /**
  * Returns the ServerSocket underlying this Endpoint.
  **/
  public ServerSocket getServerSocket() {
      return serverSocket;
  }

 /*****************
							Observable
							******************/
	public void update(Observable o, Object arg) {
  }

  /*****************************************************************************\
   Configuration Properties
  \*****************************************************************************/
  

	/**
	 * Returns the backlog.
	 * @return int
	 */
	public int getBacklog() {
		return backlog;
	}

	/**
	 * Sets the backlog.
	 * @param backlog The backlog to set
	 */
	public void setBacklog(int backlog) {
		this.backlog = backlog;
	}

  /*****************************************************************************\
   Initialize
  \*****************************************************************************/

  public void init(NetworkService ns, Properties properties) {
    // super.init runs first, and the settings below are then read through getProperties.
    super.init(ns, properties);

    // store properties
    this.p = properties;

    // Get the current configuration data
    Properties pt = getProperties();
    String s;

    s = pt.getProperty("endpoint.main.backlog");

    // A non-numeric backlog keeps the current value (1000 by default) and prints the error. The
    // backlog is applied only by a later bind.
    if (s != null) {
      try {
        setBacklog(Integer.parseInt(s));
      } catch (Exception e) {
        System.err.println(e.toString());
      }
    }

    // configure the allowed client host
    if ((allowedClients = pt.getProperty("endpoint.main.interface")) == null) {
      System.err.println("No 'endpoint.main.interface' setting, using '127.0.0.1'.");

      allowedClients = "127.0.0.1";
    }
  }
}
