/*
 * Presents the CGI-style values held by a JRunConnection through the HttpServletRequest interface,
 * reading most getters straight from named headers and returning null when there is no connection.
 * Parameters are parsed once, on first use, into a table that maps each name to an array of
 * values, and later getters and setters share that table. Session handling reads an id from a URL
 * parameter or a cookie, caches it in sessionID, and works with JRun.sessionContext to look up,
 * register or touch sessions. New ids and cookies can only be issued once setResponse has supplied
 * a response. The first constructor resolves the requested session id straight away, which can
 * parse parameters, and for a form POST read the body, before any servlet code runs.
 */
package com.velberen.jrun;

import com.velberen.html.HTMLTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

//
// JRunServletRequest
//
// This class is the HttpServletRequest implementation object
//


public class JRunServletRequest implements HttpServletRequest {

    private JRunSession session = null;

    // store connection
    private JRunConnection conn = null;

    // Store servlet input stream
    private ServletInputStream in = null;
    /**
     * Built lazily by getReader over the same stream as in; once it is non-null, getInputStream
     * refuses to hand out the raw stream.
     */
    private BufferedReader inReader = null;

	// store session id
    String sessionID = null;

        // store parameteres
        private Hashtable params = null;

        // servlet response object
        private JRunServletResponse response = null;

	// these vars store whether the session was read from the URL
	private boolean sessionIdFromCookie;
	/**
	 * Both flags are set by getSessionId and can be true together; the URL value then wins as the
	 * session id.
	 */
	private boolean sessionIdFromURL;
	
        // has getInputStream() been called
	private boolean calledGetInputStream = false;
	/**
	 * Set by both getInputStream and getReader, while calledGetInputStream is set only by
	 * getInputStream. Once this is true, getParameters no longer reads form data from the body, so
	 * body parameters exist only if the table was built before the servlet took the stream.
	 */
	private boolean gotInputStream = false;

	// these vars are used for user defined attributes
	private Hashtable attributes = null;

	// random source for new session ids
	private static final java.security.SecureRandom sessionRandom = new java.security.SecureRandom();

	/**
	 * Looks for the id in the request parameter named by the configured session cookie name, but
	 * only for methods other than POST and PUT or for form-encoded bodies. Then it takes the first
	 * cookie whose name equals that name or contains "aspsessionid" in any case. The URL value is
	 * preferred, and the chosen id has its last access time updated. Because getParameter is used,
	 * this call can trigger the full parameter parse.
	 */
	private String
	getSessionId() 
	{
		String sess_from_uri = null;

		String sess_from_cookie = null;
		Cookie [] cookies = null;

		// add check for cookie stuff
		if ((!getMethod().equals("POST") && !getMethod().equals("PUT")) ||
			getContentType().startsWith("application/x-www-form-urlencoded")) {

			// extract from URL
			sess_from_uri = getParameter(JRun.sessionContext.getProperties().getSessionCookieName());
		}

		// extract from cookie
		if ((cookies = getCookies()) != null) {
			for (int i = 0; i < cookies.length; i++) {
				if (cookies[i].getName().equals(JRun.sessionContext.getProperties().getSessionCookieName()) ||
					cookies[i].getName().toLowerCase().indexOf("aspsessionid") != -1) {
					sess_from_cookie = cookies[i].getValue();
					break;
				}
			}
		}

		sessionIdFromURL = sess_from_uri != null;
		sessionIdFromCookie = sess_from_cookie != null;

		// Touches the same id that is returned below, so a request carrying both a URL id and a
		// cookie id refreshes only the URL one.
		if (sess_from_cookie != null || sess_from_uri != null)
			JRun.sessionContext.updateSessionLastAccessTime(sess_from_uri == null ? sess_from_cookie : sess_from_uri );
		
		return (sess_from_uri == null ? sess_from_cookie : sess_from_uri);
	}

	public boolean
	isRequestedSessionIdFromURL()
	{
		return sessionIdFromURL;
	}

        /**
         * Returns the array held in the parameter table itself, so changes to its elements are
         * seen by later getParameter calls; null when the name is absent.
         */
        public String[]
        getParameterValues(String param)
        {
                if (params == null) {
                        params = getParameters();
                }

                return (String[])params.get(param);
        }

        protected void
        remapURI(String newuri)
        {
                conn.remapURI(newuri);
        }

        // Mutator methods to return and set parameters
        public Hashtable
        getAttributesHash()
        {
                return attributes;
        }

        /**
         * Merges into the existing attribute table rather than replacing it: keys not present in
         * atts keep their values. Each key must be a String or the cast fails.
         */
        public void
        setAttributesHash(Hashtable atts)
        {
                // copy the passed hash table...
                Enumeration e = atts.keys();
                String key = null;

                while (e.hasMoreElements()) {
                        key = (String)e.nextElement();
                        attributes.put(key, atts.get(key));
                }
        }

        /**
         * Refuses once getReader has built its reader, and marks the body as taken so that a later
         * first parameter parse skips the body.
         */
        public ServletInputStream
        getInputStream()
        {
        	if (inReader != null)
        		throw new IllegalStateException("Already called getReader()");
                gotInputStream = true;
        	calledGetInputStream = true;
                return in;
        }

        public long
        getDateHeader(String name)
        {
                long rv = -1;
                String d = getHeader(name);

                // Uses Date.parse, so any header text it cannot parse yields -1, the same as a
                // missing header.
                try { rv = (d != null ? Date.parse(d) : -1); }
                catch (Exception e) { }
                return rv;
        }

        /**
         * Missing or non-numeric values both give -1, for example "42" gives 42 while "abc" gives
         * -1, so -1 cannot be told apart from a real header value of -1.
         */
        public int
        getIntHeader(String name)
        {
                String val = getHeader(name);

                try {
		if (val == null)
			return -1;
		else
			return Integer.parseInt(val);
                }
                catch (NumberFormatException e) {
                        return -1;
                }
        }

        public java.util.Enumeration
        getParameterNames()
        {
                if (params == null) {
                        params = getParameters();
                }

                return params.keys();
        }

        /**
         * Resolves the requested id first. With create set, an id the session context does not
         * know is dropped and a new one is minted, but only when a response has been set, because
         * the session cookie must be added to it. Without create, the result is the session for
         * the requested id, or null.
         */
        public HttpSession
        getSession(boolean create)
        {
                getRequestedSessionId();

    	JRunProperties props = JRun.sessionContext.getProperties();

	if (create) {
		// an id the server does not know gets a fresh one, never taken up as asked
		if (sessionID != null && JRun.sessionContext.getSession(sessionID) == null)
			sessionID = null;
		// A null sessionID here covers both a request that carried no id and one whose id was just
		// dropped above.
		if (sessionID == null) {

	                // Without a response no id is minted, sessionID stays null, and the method
	                // returns null even though create was requested.
	                if (response != null) {

			        // create a new sessionID
	                    java.math.BigInteger randomPart = new java.math.BigInteger(128, sessionRandom);
	                    java.util.Date now = new java.util.Date();
	                    java.lang.Long date   = new java.lang.Long(now.getTime());
	                    // The id is the decimal millisecond clock followed by the decimal 128-bit
	                    // random number with no separator; for example a clock of 1000 and a
	                    // random part of 42 would give "100042".
	                    sessionID = date.toString() + randomPart.toString();

        		    if (props.getSessionCookieUse() == true) {
                    			// add session cookie info
                    			Cookie sessionCookie = new Cookie (props.getSessionCookieName(), sessionID);

                   			// The domain is set only when configured and non-empty, and max-age
                   			// only when it is zero or more, so a negative setting leaves the
                   			// Cookie default.
                   			if (props.getSessionCookieDomain() != null && !"".equals(props.getSessionCookieDomain()))
                   				sessionCookie.setDomain(props.getSessionCookieDomain());

                    			sessionCookie.setComment(props.getSessionCookieComment());
                    			if (props.getSessionCookieMaxAge() >= 0)
                        			sessionCookie.setMaxAge(props.getSessionCookieMaxAge());
                    
                    			sessionCookie.setPath(props.getSessionCookiePath());
                    			sessionCookie.setSecure(props.getSessionCookieSecure());

		    		    // If adding the cookie fails, null is returned before registration, while
		    		    // sessionID keeps the new id for later calls on this request.
		    		    try {
	                        	response.addCookie(sessionCookie);
				    }
		    		    catch (Exception e) {
	                        	System.err.println("res.getSession(): " + e);
					return null;
		    		    }

                       		}
		    	}
		   
		    }

	    // Registration runs for any non-empty id present when create is set, including a known id
	    // taken from the request.
	    if (sessionID != null && !sessionID.equals("")) {
		    // alert session manager
		    JRun.sessionContext.registerSession(sessionID);
	    }

	}

	if (sessionID == null)
		return null;
        else
            return JRun.sessionContext.getSession(sessionID);
        }

        public HttpSession
        getSession()
        {
               return getSession(true);
        }

        /**
         * Wraps the stream in the character encoding derived from the content type. It refuses
         * after getInputStream and returns null when the request has no stream.
         */
        public BufferedReader
        getReader() throws IOException
        {
                if (calledGetInputStream)
                        throw new IllegalStateException("Already called getInputStream()");
        	if (inReader == null && in != null)
        		inReader = new BufferedReader(new InputStreamReader(in, getCharacterEncoding()));
        gotInputStream = true;
		return inReader;
        }

        /**
         * Does a reverse lookup on the REMOTE_HOST header value; when the lookup throws, the raw
         * header value is returned instead.
         */
        public String
        getRemoteHost()
        {
                String host = getHeader("REMOTE_HOST");

               // return host address
               try { return InetAddress.getByName(host).getHostName(); }
               catch(Exception e) { return host; }
        }

        protected static void
        saveSessions()
        {
                // call session manager - saveSessions
            	JRun.sessionContext.saveSessions();
        }

        /**
         * Checks the cached sessionID, which getSession(true) may have replaced with a newly
         * created id, so after session creation this reports the new id as valid.
         */
        public boolean
        isRequestedSessionIdValid()
        {
                // check if session id is valid with session manager
                if (getRequestedSessionId() == null)
                        return false;

                else if (JRun.sessionContext.getSession(sessionID) == null)
                        return false;

                return true;
        }

        // Methods dealing w/headers, input type, etc.
        public String
        getContentType()
        {
                String typ = getHeader("CONTENT_TYPE");
                // The text/html default means a POST or PUT without a content type is not treated
                // as form data, so only its query string is parsed.
                if (typ == null)
                    return "text/html";
                return typ;
        }

        public String
        getRequestedSessionId()
        {
                // A null result is not cached, so a request without an id repeats the cookie and
                // parameter search on each call.
                if (sessionID == null) sessionID = getSessionId();

                return sessionID;
        }

        public String
        getParameter(String param)
        {
                if (params == null) {
                        params = getParameters();
                }

                // return parameter with this name
                String vals[] = (String[])params.get(param);

                if (vals == null)
                        return null;

                // iterate and concatenate all values
                String val = vals[0];
                for (int i = 1; i < vals.length; i++)
                        val = val + "," + vals[i];

                return val;
        }

        public String
        getProtocol()
        {
               return getHeader("SERVER_PROTOCOL");
        }

        public Cookie []
        getCookies()
        {
               return JRunCookieUtils.getCookies(getHeader("Cookie"));
        }


        public String
        getScheme()
        {
                // get scheme from connection
                if (conn == null)
                    return "http";

                return conn.getScheme();
        }

        public String
        getServerName()
        {
                return getHeader("SERVER_NAME");
        }

        public void
        setParameter(String param, String value)
        {
                // Appends the value to any existing values for the name instead of replacing them.
                if (params == null) params = getParameters();

                    addParameter(params, param, value);
        }

        public void
        finish()
        throws IOException
        {
                // Only a JRunInputStream is finished; any other stream type is left alone.
                if (in instanceof JRunInputStream)
                        ((JRunInputStream)in).finish();
        }

        public String
        getQueryString()
        {
               return getHeader("QUERY_STRING");
        }

        public String
        getCharacterEncoding()
        {
            return JRunUtils.getCharEncoding(getContentType());
        }

        public int
        getContentLength()
        {
                String len = getHeader("CONTENT_LENGTH");

                try {
		if (len == null)
			return -1;
		else
			return Integer.parseInt(len);
                }
                catch (NumberFormatException e) {
                        return -1;
                }
        }

        public int
        getServerPort()
        {
                String prt = getHeader("SERVER_PORT");

                try {
                        if (prt == null)
                                return -1;
                        else
                                return Integer.parseInt(prt);
                }
                catch (NumberFormatException e) { return -1; }
        }

        public String
        getHeader(String name)
        {
                // Every header-based getter in this class goes through here, so without a
                // connection they all see null and fall back to their own defaults.
                if (conn == null)
                        return null;
		else
                        return conn.getHeaderValue(name);
        }

        public String
        getRemoteUser()
        {
                return getHeader("REMOTE_USER");
        }

        public boolean
        isRequestedSessionIdFromCookie()
        {
                return sessionIdFromCookie;
        }

        public Object
        getAttribute(String key)
        {
                return attributes.get(key);
        }

        public void
        setAttribute(String key, Object val)
        {
                attributes.put(key, val);
        }

       public String
       getServletPath()
       {
               return getHeader("SCRIPT_NAME");
       }

       /**
        * Leaves the connection, stream and attribute table unset.
        */
       protected
       JRunServletRequest()
       {
               conn   = null;
               in     = null;
       }

       /**
        * The connection and attribute table are set before init, and the session id is resolved
        * last because it reads headers, and possibly parameters, through the connection.
        */
       public
       JRunServletRequest(JRunConnection con)
       {
                // initialize hashtables
                conn = con;
                attributes = new Hashtable();

                // create a new input stream object
                in = new JRunInputStream();
                init(con);

		getRequestedSessionId();
       }

       /**
        * Unlike the other constructor, this one neither calls init nor resolves the session id, so
        * the id is found on first use.
        */
       public
       JRunServletRequest(JRunConnection con, JRunServletInputStream is)
       {
                conn   = con;
                in     = is;
                attributes = new Hashtable();
       }

       public String
       getAuthType()
       {
               return getHeader("AUTH_TYPE");
       }

       public boolean
       isRequestedSessionIdFromUrl()
       {
               return isRequestedSessionIdFromURL();
       }

       /**
        * Copies the old values into an array one element longer, so order is kept: existing ["1"]
        * plus "2" becomes ["1","2"].
        */
       private void
       addParameter(Hashtable hash, String name, String value)
       {
                // place this new value on the vector for this parameter
                String old[] = (String[])hash.get(name);
                String tmp[];

                // place new value into a new vector
                if (old != null) {
                        tmp = new String[old.length+1];
                        for (int i=0;i<old.length;i++)
                                tmp[i] = old[i];
                }
                else tmp = new String[1];

                tmp[tmp.length-1] = value;
                hash.put(name, tmp);
       }

       public String
       getMethod()
       {
               return getHeader("REQUEST_METHOD");
       }

       // our response object
       public void
       setResponse(JRunServletResponse res)
       {
            response = res;
       }

       public java.util.Enumeration
       getHeaderNames()
       {
               if (conn == null) return (new Hashtable()).keys();

               return conn.getHeaderNames();
       }

       public java.util.Enumeration
       getAttributeNames()
       {
                return attributes.keys();
       }

       public JRunConnection
       getConnection()
       {
                return conn;
       }

       public String
       getRemoteAddr()
       {
                return getHeader("REMOTE_ADDR");
       }

       public String
       getRequestURI()
       {
                // return the URI attribute
                return getHeader("URI");
       }

       /**
        * GET requests parse only the query string. A form-encoded POST or PUT first reads the
        * body, if the stream has not been taken, using the content length, and then appends
        * query-string values after the body values. Any other POST or PUT parses only the query
        * string. Other methods, and every failure that leaves the result null, end with an empty
        * table.
        */
       private Hashtable getParameters() {
                Hashtable val = null;

                // get the server's query string
                String query = getQueryString();
                //
                // Get parameters from HTTP request
                if (getMethod().equals("GET")) {

                        // parse GET query string
                        if (query != null) {
                                try {
                                        val = HTMLTools.parseQueryString(query);
                                } catch (IllegalArgumentException e) {
                                        System.err.println("Reading GET parameters: " + e.toString());
                                    val = null;
                                }
                        }

                // for POST requests read from input stream
                } else if (getMethod().equals("POST") || getMethod().equals("PUT")) {

                        if (getContentType().startsWith("application/x-www-form-urlencoded")) {
                                try {

                                        // in POST requests read parameters
                                        // from servlet InputStream.
					if (!gotInputStream) {
						// The body parse is bracketed by saveContent and resetContent on a
						// JRunInputStream, leaving other stream types to be consumed by the parse.
						if (in instanceof JRunInputStream)
								((JRunInputStream)in).saveContent();
						val = HttpUtils.parsePostData(getContentLength(), in);
						if (in instanceof JRunInputStream)
								 ((JRunInputStream)in).resetContent();
					}

					if (query != null) {
						try {
							// A malformed query string is only logged here, so the body values
							// already parsed are kept.
							Hashtable queryParams = HTMLTools.parseQueryString(query);

							Enumeration keys = queryParams.keys();
							while (keys.hasMoreElements()) {
								// The result is still null at this point when the body was skipped
								// because the stream had already been taken.
								if (val == null) val = new Hashtable();
								String key = (String)keys.nextElement();
								String vals[] = (String[])queryParams.get(key);
								for (int i = 0; i < vals.length; i++)
									addParameter(val, key, vals[i]);
							}
						} catch (IllegalArgumentException e) {
								System.err.println("In POST, reading Query String parameters: " + e.toString());
						}
					}

                                } catch (Exception e) {
                                        // Any other failure while reading the body discards both
                                        // body and query values, so the request ends up with no
                                        // parameters at all.
                                        System.err.println("Reading POST parameters: " + e.toString());
                                        val = null;
                                }
                        } else {
                                // parse GET query string
                                if (query != null) {
                                        try {
                                                val = HTMLTools.parseQueryString(query);
                                        } catch (IllegalArgumentException e) {
                                                System.err.println("Reading GET parameters: " + e.toString());
                                            val = null;
                                        }
                                }
                        }
                }

                // if still null, initailize to an empty hash
                if (val == null)
                        val = new Hashtable();

                // return parameter list
                return val;
        }

        // Initializes the input stream with the given connection
        public void
        init(JRunConnection con)
        {
            // The connection is stored only when the stream is a JRunInputStream. Errors are
            // printed rather than thrown, so construction continues after a failed init.
            if (in instanceof JRunInputStream) {
                    try {
                            // cache this connection
                            conn = con;

                            // if inputstream, initialize it with a conn
                            ((JRunInputStream)in).init(con);
                    }
                    catch (Throwable t) {
                            System.err.println("Error in JRunServletRequest init()");
                            t.printStackTrace();
                    }
            }
        }

        public String
        getPathTranslated()
        {
                // get path translated
                String val = getHeader("PATH_TRANSLATED");
		JRunProperties props = JRun.sessionContext.getProperties();

                // Without a PATH_TRANSLATED header the result is null; otherwise it goes through
                // the same path mapping as getRealPath.
                if (val != null)
                    return translatePath(props, val);

                return null;
        }

	public String
	getRealPath(String path)
	{
		if (conn == null)
			return path;
		// Only paths beginning with a slash or backslash are mapped; a relative path gives null,
		// while a request without a connection returns the path unchanged.
		if (path.startsWith("/") || path.startsWith("\\")) {
			String translatedPath = conn.getRealPath(path);
			return translatePath(JRun.sessionContext.getProperties(), translatedPath);
		}
		else
		{
			return null;
		}
	}

        /**
         * Uses the first mapping, in enumeration order, whose key occurs anywhere in the path,
         * ignoring case. Everything up to the end of the key is replaced by the mapped value, and
         * both kinds of slash become the platform separator. For example, key "/docs" with value
         * "C:\web" applied to "/site/docs/a.html" gives "C:\web" plus "/a.html", with separators
         * normalized. With no match the path is returned as is.
         */
        private String
        translatePath(JRunProperties props, String val)
        {
                // iterate #vpath=ppath associations...
                Enumeration fromPaths = props.getPathTransKeys();

                for (int i = 0; fromPaths.hasMoreElements(); i++) {
                        String key   = (String)fromPaths.nextElement();
                        String value = props.getPathTransValue(key);
                        int idx = 0;

                        // if this is found, return off
                        if ((idx = val.toLowerCase().indexOf(key.toLowerCase())) >= 0)
                                return new String(value+val.substring(idx + key.length(), val.length())).
					replace('\\', java.io.File.separatorChar).
					replace('/', java.io.File.separatorChar);
                }

                // else, return it back
                return val;
        }

        public String
        getPathInfo()
        {
                String val = getHeader("PATH_INFO");
                // An empty PATH_INFO is reported as null, the same as a missing one.
                if (val == null || val.equals("")) return null;
                else return val;
        }

        //
        // Returns the parameter table, parsing it on first use
        //
        public Hashtable
        getParameterHashtable()
        {
                // create if needed
                if (params == null) params = getParameters();

                return params;
        }

        /**
         * Replaces the whole table; passing null makes the next parameter access parse the request
         * again.
         */
        public void
        setParameterHashtable(Hashtable p)
        {
                params = p;
        }

        public void
        removeAttribute(String key)
        {
                attributes.remove(key);
        }

        public java.util.Enumeration
        getHeaders(String name)
        {
                // The connection exposes one value per name, so the enumeration holds at most one
                // element.
                Vector v = new Vector();
                String value = getHeader(name);
                if (value != null)
                        v.addElement(value);
                return v.elements();
        }

        public java.util.Locale
        getLocale()
        {
                // The locale is the JVM default, not one taken from any request header.
                return java.util.Locale.getDefault();
        }

        public java.util.Enumeration
        getLocales()
        {
                Vector v = new Vector();
                v.addElement(getLocale());
                return v.elements();
        }

        public boolean
        isSecure()
        {
                // Depends only on the scheme reported by the connection, which is "http" when
                // there is none.
                return "https".equals(getScheme());
        }

        public String
        getContextPath()
        {
                return "";
        }

        public java.security.Principal
        getUserPrincipal()
        {
                return null;
        }

        public boolean
        isUserInRole(String role)
        {
                return false;
        }

        /**
         * The request holds no context to dispatch through.
         */
        public javax.servlet.RequestDispatcher
        getRequestDispatcher(String path)
        {
                return null;
        }
}
