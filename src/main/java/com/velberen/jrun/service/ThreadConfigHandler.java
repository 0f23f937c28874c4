package com.velberen.jrun.service;

import com.velberen.util.DataStore;

import java.io.PushbackInputStream;
import java.net.SocketException;
import java.util.Hashtable;

/**
 * A worker in the ThreadConfig thread group. It takes endpoints and handles them until the config
 * allows it to stop.
 */
public class ThreadConfigHandler extends Thread implements DataStore {
  private ThreadConfig config;
  private ServiceEndpoint serviceEndpoint;
  private boolean shutdown = false;
  private Hashtable dataStore;


  /**
   * Hashtable throws on null keys or values.
   */
  public Object putObject(String key, Object value) {
    return dataStore.put(key, value);
  }

  /**
   * Takes effect only after the current pass of run completes.
   */
  void shutdown() {
    shutdown = true;
  }

  public Object removeObject(String key) {
    return dataStore.remove(key);
  }

  public ThreadConfigHandler(ThreadConfig tc, ServiceEndpoint se, String name) {
    super(tc, name);
    config = tc;
    this.serviceEndpoint = se;
    dataStore = new Hashtable();
  }

  public void run() {
    // The endpoint handler
    EndpointHandler eh = serviceEndpoint.createEndpointHandler();
    String failString = "";
    Endpoint e = null;

    // A TCP endpoint is reused across passes while its client keeps sending, so one connection can
    // carry several requests.
    do {
      // only a TCP endpoint with pending data is kept for the next pass
      boolean hasData = false;

      try {
        if (e == null) {
          failString = "Getting Endpoint: ";
          e = config.getEndpoint();
        }

        // check for data, if so, handle it
        if (e instanceof TcpEndpoint) {
          failString = "Getting Request: ";

          PushbackSocket s = (PushbackSocket) ((TcpEndpoint) e).getSocket();

          // The read blocks up to the socket timeout. The byte is pushed back so the handler sees
          // the whole request, which requires the socket to be a PushbackSocket.
          int result = s.getInputStream().read();

          if (result != -1) {
            ((PushbackInputStream) s.getInputStream()).unread(result);

            // we got data back
            hasData = true;
          } else {
            // we didn't get data, release the endpoint and get a new one
            e.release();
            e = null;
          }
        }

        if (e != null) {
          failString = "Handling Request: ";
          // The finally block keeps each begin paired with an end, even when the handler throws.
          config.beginHandleRequest();
          // handle the endpoint
          try {
            eh.handleRequest(e);
          } finally {
            config.endHandleRequest();
          }
        }
      } catch (SocketException se) {
        // Socket errors drop the endpoint without consulting okToStop, so the thread keeps
        // running.
        hasData = false;
        // do nothing
      } catch (Exception ce) {
        hasData = false;
        // endpoint failure
        // ask the config whether this thread may stop
        shutdown = config.okToStop();
      } catch (Throwable tcea) {
        tcea.printStackTrace();
        hasData = false;

        // endpoint failure
        // ask the config whether this thread may stop
        shutdown = config.okToStop();
      } finally {
        // The endpoint is released unless it is kept for another request and the thread is not
        // stopping.
        if ((shutdown || !hasData) && e != null) {
          e.release();
          e = null;
        }
      }

    } while (!shutdown);
 

    // The handler is shut down once, after the loop ends.
    eh.shutdown();
  }

  public Object getObject(String key) {
    return dataStore.get(key);
  }
}
