/*
 * Adapts a servlet request and response to the JRunConnection interface so the proxy connector can
 * read request data and write replies through the servlet API. The constructor captures the
 * request URI and mapped paths once. getHeaderValue answers CGI-style names from those fields or
 * the request, and otherwise rebuilds an HTTP header name. Status and headers go through the
 * response's setStatus, setHeader and addHeader, body bytes go to its output stream, and finish
 * flushes that stream.
 */
package com.velberen.jrunconn;

import com.velberen.html.HTMLTools;
import com.velberen.jrun.JRunConnection;
import com.velberen.util.MultiKeyContainer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JRunConnectorConnection implements JRunConnection
{

	//--- Instance Variables ------------------------
	HttpServletRequest req;
	HttpServletResponse res;
	/**
	 * Captured once in the constructor; remapURI does not change these.
	 */
	String uri;
	String servletPath;
	String pathInfo;
	String translatedPath;
	//----------------------------------------------

	//--- Implement JRunConnection Interface ---------------------

	public void writeStatus(int code, String reason) throws IOException
	{
		res.setStatus( code, reason );
	}


	/**
	 * parses a full status line ("HTTP/1.0 200 OK") and sets the response status
	 */
	public void writeStatus(String status)
	{
		// For "HTTP/1.0 200 OK", s becomes "200 OK" and i is 3, so the code is 200 and the reason
		// "OK"; a line without a second space makes substring throw.
		String s = status.substring( status.indexOf(" ") + 1 );
		int i = s.indexOf( " " );
		int status_code = Integer.parseInt( s.substring( 0, i ) );
		String reason = s.substring( i + 1 );
		res.setStatus(status_code,reason);
	}


	/**
	 * does nothing; the servlet request already carries the mapped paths
	 */
	public void remapURI(String localpath)
	{
	}


	public String getHeaderValue(String name)
	{
		// Normalizing first lets "content-type" and "CONTENT_TYPE" both reach the CONTENT_TYPE
		// case.
		name = name.toUpperCase().replace('-','_');
		// override special case bindings
		if( name.equals("URI") )
			return uri;
		if( name.equals("REQUEST_METHOD") )
			return req.getMethod();
		if( name.equals("SERVER_PORT") )
			return "" + req.getServerPort();
		if( name.equals("SERVER_NAME") )
			return req.getServerName();
		if( name.equals("QUERY_STRING") )
			return req.getQueryString();
		// getContentLength gives -1 when the length is unknown, so this returns "-1" rather than
		// null.
		if( name.equals("CONTENT_LENGTH") )
			return "" + req.getContentLength();
		if( name.equals("CONTENT_TYPE") )
			return req.getContentType();
		if( name.equals("REMOTE_USER") )
			return req.getRemoteUser();
		if( name.equals("REMOTE_HOST") )
			return req.getRemoteHost();
		if( name.equals("REMOTE_ADDR") )
			return req.getRemoteAddr();
		if( name.equals("SERVER_PROTOCOL") )
			return req.getProtocol();
		if( name.equals("AUTH_TYPE") )
			return req.getAuthType();
		if( name.equals("SCRIPT_NAME") )
			return servletPath;
		if( name.equals("PATH_INFO") )
			return pathInfo;
		if( name.equals("PATH_TRANSLATED") )
			return translatedPath;
		
		// convert
		// SOME_HEADER --> Some-Header
		name = name.toLowerCase();
		name = name.replace('_','-');
		// For ACCEPT_LANGUAGE, "accept-language" splits into "accept" and "language", which are
		// capitalized and rejoined as "Accept-Language"; StringTokenizer skips empty tokens, so
		// repeated separators collapse.
		StringTokenizer toks = new StringTokenizer( name, "-" );
		String headerName = null;
		while( toks.hasMoreTokens() ) {
			String s = toks.nextToken();
			s = ("" + s.charAt(0)).toUpperCase() + s.substring(1);
			headerName = (headerName == null) ? s : headerName + "-" + s;
		}
		return req.getHeader( headerName );
	}


	//--- My Methods -------------------------------------------

	public JRunConnectorConnection( HttpServletRequest req, HttpServletResponse res ) {
		this.req = req;
		this.res = res;
		uri = req.getRequestURI();
		servletPath = req.getServletPath();
		pathInfo = req.getPathInfo();
		translatedPath = req.getPathTranslated();
	}


	public void writeClient(byte[] cdata, long offset, long cbytes) throws IOException
	{
		// The long offset and count are cast to int, so they must fit in an int.
		res.getOutputStream().write( cdata, (int) offset, (int) cbytes );
	}


	public void writeHeader(MultiKeyContainer headers) throws IOException
	{
		Enumeration en = headers.names();
		while( en.hasMoreElements() ) {
			String name = (String) en.nextElement();
			String values[] = headers.get( name );
			// The first value of each name replaces any existing header and later values are
			// added, so repeated values become separate header lines.
			for( int i = 0; i < values.length; i++ )
				putHeader( name, values[i], i == 0 );
		}
	}


	public void writeHeader(String header) throws IOException
	{
		Hashtable ht = new Hashtable();
		// The parsed table holds a Vector of values per name, split on CRLF and colon; Hashtable
		// order means names are not written in input order.
		HTMLTools.parseValues( ht, header, "\r\n", ':', false );
		Enumeration e = ht.keys();
		while( e.hasMoreElements() ) {
			String key = (String) e.nextElement();
			Vector v = (Vector) ht.get(key);
			for( int i=0; i < v.size(); i++ ) {
				String val = (String) v.elementAt(i);
				putHeader( key, val, i == 0 );
			}
		}
	}


	// the first value replaces what the container has, the others are added to it
	private void putHeader(String name, String value, boolean first)
	{
		// Trimming drops the space that follows the colon in raw header text.
		if( first )
			res.setHeader( name, value.trim() );
		else
			res.addHeader( name, value.trim() );
	}

	
	public Enumeration getHeaderNames()
	{
		return req.getHeaderNames();
	}


	public String getScheme()
	{
		return req.getScheme();
	}


	public InputStream readPostData() throws IOException
	{
		return req.getInputStream();
	}


	public void finish()
	{
		try {
			// An IOException on flush is ignored, so finish never throws.
			res.getOutputStream().flush();
		}
		catch( IOException e ) {};
	}


	public String getRealPath(String servletPath)
	{
		return req.getRealPath( servletPath );
	}

    
}
