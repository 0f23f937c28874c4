package com.velberen.jrun;

import com.velberen.util.MultiKeyContainer;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JRunServletResponse implements HttpServletResponse {
    private int status;
    private String reason;
    private JRunServletRequest request = null;
    private JRunServletResponse response = null;
    private JRunConnection conn = null;
    private JRunOutputStream out = null;
    private PrintWriter outWriter = null;
    private Vector handledChains = null;
    private MultiKeyContainer headers = null;
    private boolean keepAlive = true;
    private boolean contentLenSet = false;
    private int contentLen = -1;
    private String contentType = null;
    private JRunCookieUtils cookieUtils = null;
    private JRunChain jchain = null;
    protected boolean inChain = false;
    protected boolean inError = false;
    private JRun jrun = null;
    private JRunProperties props = null;
    boolean getOutputStreamCalled = false;
    boolean getWriterCalled = false;


    /**
     * Returns a PrintWriter for character data.
     * Text is sent as text/plain Content-Type unless
     * setContentType() has been called.
     */
    public PrintWriter getWriter() throws IOException {
        // getWriter and getOutputStream exclude each other. Each sets its own flag and refuses if
        // the other's flag is already set.
        if (getOutputStreamCalled)
            throw new IllegalStateException("Already called getOutputStream()");
        // The writer is created once and reused. Its encoding comes from getCharacterEncoding,
        // which sets Content-Type to text/plain if none is set yet. A later setContentType does
        // not change the encoding of this writer.
        if (outWriter == null)
            outWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(out, getCharacterEncoding())));
        getWriterCalled = true;
        return outWriter;
    }

    /**
     * Determines if a URL needs to be rewritten to append session id info.
     * If so, it returns an altered URL.
     */
    public String encodeURL(String url) {
        // if sessions are already being handled with Cookies
        // DON'T rewrite the URL
        if (request.isRequestedSessionIdFromCookie() ){
            return(url);
        }

        String sessId = request.getRequestedSessionId();
        
        // no session id
        if (sessId == null){
        	return(url);
        }

        // session id already in URL
        if (url.indexOf(props.getSessionCookieName()) != -1){
        	// This matches the session cookie name anywhere in the URL, not only as a parameter
        	// name.
        	return(url);
        }

        // For example, with id abc, "/a" becomes "/a?<name>=abc" and "/a?b=1" becomes
        // "/a?b=1&<name>=abc".
        if (url.indexOf('?') == -1)
            return (url + '?' + props.getSessionCookieName() + '=' + sessId);
        else
            return (url + '&' + props.getSessionCookieName() + '=' + sessId);
    }

    protected void clearHandledChains() {
        // A new Vector replaces the old one, so a response sharing the old vector keeps it.
        handledChains = new Vector();
    }

    /**
     * Adds a header containing a string representation of the
     * specified date.
     */
    public void setDateHeader(String name, long date) {
        headers.put(name, formatDate(date));
    }

    private static String formatDate(long date) {
        // A new formatter is built per call because SimpleDateFormat is not thread-safe. The
        // output is day name, day, month, year, 24-hour time and GMT.
        DateFormat gmtTime = new SimpleDateFormat("EE, dd MMM yyyy HH:mm:ss zz", Locale.US);
        gmtTime.setTimeZone(TimeZone.getTimeZone("GMT"));
        return gmtTime.format(new Date(date));
    }

    public void setIntHeader(String name, int val) {
        headers.put(name, "" + val);
    }

    /**
     * Appends the session id to URLs that point to this server.
     */
    public String encodeRedirectURL(String url) {
        // The URL is rewritten only when it is absolute and its host is the server name. Unlike
        // encodeURL, this skips neither cookie sessions nor URLs that already carry an id.
        String host = null;
        try {
            host = new URL(url).getHost();
        } catch (MalformedURLException e) {
        }
        if (host == null || !host.equalsIgnoreCase(request.getServerName()))
            return(url);

        String sessId = request.getRequestedSessionId();
        if (sessId == null)
            return(url);

        if (url.indexOf('?') == -1)
            return (url + '?' + props.getSessionCookieName() + '=' + sessId);
        else
            return (url + '&' + props.getSessionCookieName() + '=' + sessId);
    }

    /**
     * Sets the servlet request for this response.
     */
    public void setRequest(JRunServletRequest request) {
        this.request = request;
    }

    /**
     * Converts the output stream from this response to a request.
     */
    protected JRunServletRequest getChainedRequest() {
        // The cast requires conn to be a JRunChainedConnection. The buffered output of this
        // servlet becomes the input of the next one.
        byte[] outputData = ((JRunChainedConnection)conn).getOutputData();
        JRunServletRequest request = new JRunServletRequest(conn,
          new JRunServletInputStream(new ByteArrayInputStream(outputData)));
        // Attributes and parameters are handed over from the original request to the chained one.
        if (this.request != null) {
            request.setAttributesHash(this.request.getAttributesHash());
            request.setParameterHashtable(this.request.getParameterHashtable());
            // a session that the previous link created is the next link's session too, in place
            // of a missing or unknown one
            if (!request.isRequestedSessionIdValid())
                request.sessionID = this.request.sessionID;
        }
        request.getRequestedSessionId();
        return request;
    }


    /**
     * Gets the JRun instance.
     */
    public JRun getJRunInstance() {
        return(jrun);
    }

    /**
     * Sets the JRun instance.
     */
    public void setJRunInstance(JRun jrunInstance) {
        jrun = jrunInstance;
    }

    /**
     * Calls another page, and displays.
     */
    public void callPage(String page, HttpServletRequest req) throws ServletException,IOException {
        jrun.getServletContext().getRequestDispatcher(page).include(req, this);
    }


    /**
     * Set the status code for this response.
     */
    public void setStatus(int status) {
       this.status = status;
	   // Codes missing from the reason table get "Unknown".
	   this.reason = reason(status);
    }


    /**
     * Set the status code and reason for this response.
     */
    public void setStatus(int status, String reason) {
       this.status = status;
       this.reason = reason;
    }
	
	
	/**
     * Set the Content-Type header.
     */
    public void setContentType(String contentType) {
       this.contentType = contentType; 
	   headers.put("Content-Type",this.contentType);
	}

    public int getStatus() {
        return(status);
    }

    
    /**
     * Returns reason text corresponding to response code.
     */
    private static String reason(int code) {
        switch (code) {
            case 200: return ("OK");
            case 201: return ("Created");
            case 202: return ("Accepted");
            case 204: return ("No Content");
            case 301: return ("Moved Permanently");
            case 302: return ("Moved Temporarily");
            case 304: return ("Not Modified");
            case 400: return ("Bad Request");
            case 401: return ("Unauthorized");
            case 403: return ("Forbidden");
            case 404: return ("Not Found");
            case 500: return ("Internal Server Error");
            case 501: return ("Not Implemented");
            case 502: return ("Bad Gateway");
            case 503: return ("Service Unavailable");
        }
        return("Unknown");
    }

    /**
     * Gets an array of Cookies.
     */
    public Cookie[] getCookies() {
        Vector cookieList = cookieUtils.getCookieList();
        // A null cookie list is returned as null, not as an empty array.
        if (cookieList == null)
        	return null;
        Cookie[] rCookies = new Cookie[cookieList.size()];
        for (int i = 0; i < cookieList.size(); i++) {
            rCookies[i] = (Cookie)cookieList.elementAt(i);
        }
        return rCookies;
    }

    /**
     * Finishes the current stream.
     */
    public void finish() throws IOException {
        // The writer is flushed first so its buffered characters reach out before out is finished.
        if (outWriter != null)
        	outWriter.flush();
        if (out != null)
        	out.finish();
    }

    /**
     * Get the character encoding used in the response, based
     * on the charset specified in the Content-Type header.
     */
    public String getCharacterEncoding() {
        // Side effect: when no type is set, the Content-Type header becomes text/plain.
        if (contentType == null)
        	setContentType("text/plain");

        return JRunUtils.getCharEncoding(contentType);
    }

    public MultiKeyContainer getHeaders() {
        return(headers);
    }

    public void setHeaders(MultiKeyContainer mkh) {
        // Every value of every name is appended to the existing headers; nothing is replaced.
        Enumeration keyList = mkh.names();
        String key;
        String[] vals;
        while (keyList.hasMoreElements()) {
            key = (String)keyList.nextElement();
            vals = mkh.get(key);
            for (int i = 0; i < vals.length; i++) {
                headers.add(key, vals[i]);
            }
        }
    }

    public void setProps(JRunProperties props) {
        this.props = props;
    }

    /**
     * Sets an arbitrary header.
     */
    public void setHeader(String key, String value) {
        headers.put(key, value);
    }

    public String[] getHeader(String key) {
		return headers.get(key);
	}

    /**
     * Adds a Cookie.
     */
    public void addCookie(Cookie cookie) {
        cookieUtils.add(cookie);
    }


    /**
     * Sets the Content-Length header; a known length allows keep-alive.
     */
    public void setContentLength(int len) {
      // contentLenSet together with a length other than -1 is what allows keep-alive in
      // writeHeaders.
      contentLenSet = true;
      this.contentLen = len;
      headers.put("Content-Length", "" + len);
    }

    /**
     * Creates a JRunServletResponse instance for a regular
     * connection.
     */
    public JRunServletResponse(JRunConnection connection) {
        // out must exist before init, because init calls out.init.
        out = new JRunOutputStream(this);
        init(connection);
    }

    /**
     * Creates a JRunServletResponse instance for a chained
     * connection.
     */
    public JRunServletResponse(JRunConnection connection,
      JRunOutputStream outputStream) {
        // The chained variant writes through the caller's stream.
        this.out = outputStream;
        init(connection);
    }

    /**
     * Sets the chain information.
     */
    public void setChain(JRunChain jchain) {
        this.jchain = jchain;
    }

    public ServletOutputStream getOutputStream() {
        if (getWriterCalled)
            throw new IllegalStateException("Already called getWriter()");
        getOutputStreamCalled = true;
        return out;
    }

    public void setKeepAlive(boolean newState) {
        keepAlive = newState;
    }

    protected boolean getKeepAlive() {
      return(keepAlive);
    }


    /**
     * Same as encodeURL.
     */
    public String encodeUrl(String url) {
        return encodeURL(url);
    }

    /**
     * This is only valid after writeHeaders has run with inChain set, since that is where response
     * is created and conn becomes a JRunChainedConnection. Content-Length and Connection are
     * dropped because the next servlet writes its own body.
     */
    protected JRunServletResponse getChainedResponse() {
        MultiKeyContainer hash = ((JRunChainedConnection)
          conn).getHeaders();
        // drop content-length and connection
        hash.removeIgnoreCase("Content-Length");
        hash.removeIgnoreCase("Connection");
        response.setHeaders(hash);
        // The handledChains vector is shared, so a mapping already chained is not added again by
        // the next response.
        response.handledChains = handledChains;
        response.setChain(jchain);
        return(response);
    }


    public void writeHeaders() throws IOException {
    	// In error mode, cookie commit and chain setup are skipped and the headers go straight to
    	// the current connection.
    	if (!inError) {
	        // add cookie headers
	        if (cookieUtils != null)
	        	cookieUtils.commit();
	
	        // if the content-type has a MIME mapping not yet handled,
	        // add its servlets to the chain.
	        String contentType = this.contentType;
	        if (contentType != null && props != null) {
	            String mapping = props.getMimeMapping(contentType);
	            // handledChains stops the same MIME mapping from adding its servlets twice, for
	            // example when a chained servlet emits the same content type again.
	            if ((mapping != null) && (!handledChains.contains(mapping))) {
	                handledChains.addElement(mapping);
	                // The mapping is a comma-separated list of servlet names, each appended to the
	                // chain in order.
	                StringTokenizer chainTokenizer =
	                  new StringTokenizer(mapping,",");
					String nextChain;
	                while(chainTokenizer.hasMoreTokens()) {
	                    nextChain = chainTokenizer.nextToken();
	                    jchain.addServlet(nextChain);
	                }
	                inChain = true;
	            }
	        }
	        if (inChain) {
	            // If it's a chain...
	            response = new JRunServletResponse(conn);
	            conn = new JRunChainedConnection(request);
	            out.init(conn);
			}
        }

        // set up headers
        if (status == 0) {
          // A status of 0 means it was never set, so it defaults to 200 OK.
          status = SC_OK;
          reason = reason(SC_OK);
        }
                
        if (keepAlive) {
        	// Keep-alive needs a known length, and -1 counts as unknown. Without one, keep-alive
        	// is turned off and any Connection header is removed.
        	if (contentLenSet && (contentLen != -1)) {
        		headers.put("Connection", "Keep-alive");
			} else {
				// can't keep alive if we don't know the length
				keepAlive = false;
				headers.remove("Connection");
			}
		}
		// The status line must be written before the headers.
		conn.writeStatus(status, reason);
		conn.writeHeader(headers);
	}

    public String encodeRedirectUrl(String url) {
        return encodeRedirectURL(url);
    }


    /**
     * Sends a redirect message to the browser.
     */
    public void sendRedirect(String url) throws IOException {
    	// Once output is committed, the redirect is silently ignored.
    	if (out.isCommitted())
    		return;
    	out.next();
		setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
		setContentType("text/html");
		headers.put("Location", url);
		// Finishes the response without writing a body.
		out.finish();		
    }

    /**
     * Returns the connection.
     */
    public JRunConnection getConnection() {
        return(conn);
    }

    public boolean containsHeader(String key) {
        return headers.contains(key);
    }


    public void init(JRunConnection conn) {
    	this.conn = conn;
    	// Only the status, chain list, headers, cookie helper and keepAlive are reset. The content
    	// type, content length, chain, error and writer flags keep their values.
    	status = 0;
    	handledChains = new Vector();
    	headers = new MultiKeyContainer();
		// The cookie helper writes into this headers container, so the two are created together.
		cookieUtils = new JRunCookieUtils(headers);
		keepAlive = true;
		out.init(this.conn);
    }

    public JRunOutputStream getJRunOutputStream() {
		return out;
	}


	public void sendError(int sc, String message)
		throws IOException {
		// If nothing is committed yet, headers are cleared and a fresh HTML error page is written.
		// Otherwise a PRE block is appended to the output already sent. Keep-alive is always
		// turned off.
		keepAlive = false;
		inError = true;
		ServletOutputStream osw = out;
		boolean started = out.isCommitted();
		if (!started) {
			headers.clear();
			out.next();
			setStatus(sc);
			setContentType("text/html");
		}
		// For example, status 404 gives "404 Not Found".
		String statusMessage = status + " " + reason;
		if (!started) {
			osw.print("<head><title>");
			osw.print("JRun Servlet Error");
			osw.println("</title></head>");
			osw.print("<h1>");
			osw.print(statusMessage);
		} else {
			osw.println("<PRE>");			
			osw.println("---------------------------------------------");			
			osw.println("JRun Servlet Error");
		}
		if (!started) {
			osw.println("</h1><body>");
		} else {
			osw.println("---------------------------------------------");			
			osw.println("");			
		}
		if (message != null) {			
			osw.print(message);
			if (!started) {
				osw.println("<p>");
				osw.println("</body>");
			} else {
				osw.println("---------------------------------------------");
			}
		}
		if (started) 
			osw.println("</PRE>");

		out.flush();
		out.finish();
	}
    

   public void sendError(int sc) throws IOException {
	   // The reason text doubles as the message, so sendError(404) shows a "404 Not Found" heading
	   // and "Not Found" in the body.
	   sendError(sc, reason(sc)); 
   }

    public void addHeader(String name, String value) {
        headers.add(name, value);
    }

    public void addIntHeader(String name, int value) {
        headers.add(name, "" + value);
    }

    public void addDateHeader(String name, long date) {
        headers.add(name, formatDate(date));
    }

    public boolean isCommitted() {
        return out.isCommitted();
    }

    public void flushBuffer() throws IOException {
        out.flush();
    }

    public int getBufferSize() {
        return out.getBufferSize();
    }

    /**
     * The stream flushes at JRunOutputStream.FlushSize; a requested size is not kept.
     */
    public void setBufferSize(int size) {
    }

    public void reset() {
        if (isCommitted())
            throw new IllegalStateException("Response already committed");
        out.next();
        headers = new MultiKeyContainer();
        status = SC_OK;
    }

    public void setLocale(Locale locale) {
    }

    public Locale getLocale() {
        return Locale.getDefault();
    }
}
