package com.velberen.jrun;

import com.velberen.util.MultiKeyContainer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/**
 * A single request/response connection handed to the servlet engine.
 */
public interface JRunConnection {

  /**
   * These names are the keys passed to getHeaderValue. JRunInputStream reads the body length under
   * CONTENT_LENGTH_NAME, and if that value is missing or not numeric, the length is taken as -1.
   */
  public final static String  REQUEST_URI_NAME            = "URI";
  public final static String  SERVER_PROTOCOL_NAME        = "SERVER_PROTOCOL";
  public final static String  REQUEST_METHOD_NAME         = "REQUEST_METHOD";
  public final static String  PATH_INFO_NAME              = "PATH_INFO";
  public final static String  PATH_TRANSLATED_NAME        = "PATH_TRANSLATED";
  public final static String  SCRIPT_NAME_NAME            = "SCRIPT_NAME";
  public final static String  QUERY_STRING_NAME           = "QUERY_STRING";
  public final static String  REMOTE_HOST_NAME            = "REMOTE_HOST";
  public final static String  SERVER_NAME_NAME            = "SERVER_NAME";
  public final static String  SERVER_PORT_NAME            = "SERVER_PORT";
  public final static String  REMOTE_USER_NAME            = "REMOTE_USER";
  public final static String  AUTHENTICATION_TYPE_NAME    = "AUTH_TYPE";
  public final static String  CONTENT_LENGTH_NAME         = "CONTENT_LENGTH";
  public final static String  CONTENT_TYPE_NAME           = "CONTENT_TYPE";
  public final static String  SERVER_SOFTWARE_NAME        = "SERVER_SOFTWARE";
  public final static String  REMOTE_ADDRESS_NAME         = "REMOTE_ADDR";


  /**
   * This method is called when the request has been handled
   */
  public void finish();

  /**
   * Get the scheme of the request.
   */
  public String getScheme();

  /**
   * Returns a stream over the request body.
   */
  public java.io.InputStream readPostData() throws java.io.IOException;

  /**
   * This method writes the status to the client
   */
  public void writeStatus(int status, String msg) throws IOException;

  /**
   * This method writes the status to the client
   */
  public void writeStatus(String msg) throws IOException;

  /**
   * This method remaps the request URI
   */
  public void remapURI(String URI);

  /**
   * Returns the value stored under tag. JRunGeneric looks up "HOST" and "JRUN_SERVLET" here, and a
   * null HOST sends the request to the root JRun.
   */
  public String getHeaderValue(String tag);

  /**
   * This method sends a byte array of information from the servlet
   * down to the client.
   */
  public void writeClient(byte[] data, long offset, long len) throws java.io.IOException;
 
  /**
   * This method allows the servlet to send the given headers
   */
  public void writeHeader(MultiKeyContainer headers) throws java.io.IOException;
 
  /**
   * This method allows the servlet to send a header straight. The headers
   * needs to be in the HTTP format i.e. <Header name>: <Header value>
   */
  public void writeHeader(String header) throws java.io.IOException;

  /**
   * This method is callable to get the header name enumeration
   */
  public Enumeration getHeaderNames();

  /**
   * Returns the real path of the passed in virtual path.
   */
  public String getRealPath(String path);

}
