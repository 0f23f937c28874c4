/*
 * Adapts a Netscape server applet request to the JRunConnection interface for both the in-process
 * engine and the proxy connector. The two-argument constructor keeps the JRunNSAPIDirect engine
 * and maps the request URI into servlet name, servlet path and path info; the one-argument form
 * used by the proxy skips that mapping. Header lookups check the headers cache first, then
 * translate JRun names to NSAPI property names and read them from the applet. Structured status
 * and headers go through the applet's status, response properties and startResponse, while string
 * status lines, string headers and body bytes are written raw to its output stream.
 */
package com.velberen.jrunnsapi2;

import com.velberen.jrun.JRunConnection;
import com.velberen.jrun.JRunUtils;
import com.velberen.util.MultiKeyContainer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import netscape.server.applet.HttpApplet;
import netscape.server.applet.ServerApplet;

public class JRunNSAPIConnection implements JRunConnection {

           //---Static Variables--------------------------------------------------------------------------------------
          
            private static Hashtable mimemappings = new Hashtable();
            /**
             * Built once when the class loads; read by getHeaderValue and getValue.
             */
            private static Hashtable headerNameMappings = getHeaderNameMappings();
            /**
             * Filled by getHeaderNames under upper-case underscore keys such as USER_AGENT and
             * checked first by getHeaderValueFromHash.
             */
            protected Hashtable headers = new Hashtable();
            
            /**
             * These three are set by remapURI and stay null until it runs, which only the
             * two-argument constructor does.
             */
            private String servletPath;
            private String pathInfo;
            private String servletName;
            
            /**
             * Null for connections built with the one-argument constructor; remapURI calls it, so
             * it must be set first.
             */
            private JRunNSAPIDirect jrun;
            private JRunNSAPI httpApplet; 
            /**
             * Taken once from the applet; stays null if getOutputStream threw.
             */
            private OutputStream out;
            
            //request headers collected by getHeaderNames
            private static String[] NSAPI_HEADERS = { "Accept", "Accept-Charset", "Accept-Language",
                                                      "Accept-Encoding", "Connection", "Cookie", "Host",
                                                      "Pragma", "User-Agent" };
			
	    //---Methods Required by jrunconnection Interface----------------------------------------------------------------

		/**
		 * sets the response status
		 */
		public void writeStatus(int status_code, String reason) throws IOException {
		    httpApplet.setStatus(status_code, reason);
		}

		/**
		 * writes the given status line straight to the client
		 */
		public void writeStatus(String status) throws IOException {
                    // CRLF ends the status line; the bytes go out through writeClient, which also
                    // flushes.
                    status = status + "\r\n";
                    writeClient(getBytes(status), 0, getBytes(status).length);
		}
		
		/**
		 * maps the given path to the servlet name, servlet path and path info
		 */
		public void remapURI(String localpath) {
					
			// Index 1 of the result is read as the match type, 2 as the matched pattern and 3 as
			// the servlet name; any other type leaves the paths unchanged.
			String[] values = jrun.mapRequest(localpath,"","");
			String type = values[1];
			String name = values[3];
			servletName = name;
                        
                  
                        
			if(type.equals("prefix")) {
				// With pattern "/servlet" and localpath "/servlet/foo/bar", pathInfo is
				// "/foo/bar"; an exact match leaves it null.
				servletPath = values[2];
				if(localpath.length() > servletPath.length()) { 
                                    pathInfo = localpath.substring(servletPath.length());
				}
				else {
                                    pathInfo = null;
				}
			} else if(type.equals("prefix-root")) {
				// Here the servlet name is part of the path: pattern "/servlet", name "Hello" and
				// localpath "/servlet/Hello/x" give servletPath "/servlet/Hello" and pathInfo
				// "/x".
				servletPath = values[2] + "/" + name;
				if(localpath.length() > servletPath.length()) {
					pathInfo = localpath.substring(servletPath.length());
				}
				else {
                                    pathInfo = null;
				}
			} else if(type.equals("suffix")) {
				// A leading asterisk is dropped so "*.jsp" is searched for as ".jsp".
				if(values[2].startsWith("*")) {
					values[2] = values[2].substring(1);
				}
                                
				// The first occurrence counts: for "/a/b.jsp/extra", pos is 4, so servletPath is
				// "/a/b.jsp" and pathInfo "/extra"; for "/a/b.jsp" the suffix reaches the end and
				// the whole path is the servlet path.
				int pos = localpath.indexOf( values[2] );
				if(pos + values[2].length() >= localpath.length()) {
                                    // there is no path info
					servletPath = localpath;
                                        pathInfo = null;
				} else {
					servletPath = localpath.substring(0, pos + values[2].length());
					pathInfo = localpath.substring(pos + values[2].length());
                                        
				}
			}
                        return;
		}
		
		/**
		 * @return the cached header value, or else the matching request, header, client or server property
		 */
		protected String getHeaderValueFromHash(String name) {
			String val;
			// The cache is checked with the name exactly as passed, before it is rewritten below.
			if((val = (String) headers.get(name)) != null) {
                            return val;
			}
			
			// Let's pretend that all environment properties are headers...
			name = name.toLowerCase().replace('_','-');
			String result = httpApplet.getRequestProperty(name);
			if(result == null) {
				result = httpApplet.getHeader(name);
			}

			if(result == null) {
				result = httpApplet.getClientProperty(name);
			}
			
			if(result == null) {
				result = httpApplet.getServerProperty(name);
			}
			return result;
		}
		
		
		public String getHeaderValue(String name) {
			// override special case bindings
			if(name.equals("JRUN_SERVLET")) {
                            return servletName;
			}
			if(name.equals("SCRIPT_NAME")) {
                            return servletPath;
			}
			if(name.equals("PATH_INFO")) {
                            return pathInfo;
			}
			if(name.equals("SERVER_NAME")) {
                            return getServer(name);
			}
			if(name.equals("SERVER_PORT")) {
                            return getServer(name);
			}
			if(name.equals("PATH_TRANSLATED")) {
                            // pathInfo may be null, which getRealPath turns into the root path.
                            return getRealPath(pathInfo);
			}
				
			//map JRun names to their NSAPI names
			if(headerNameMappings.get(name) != null) {
                            name = (String) headerNameMappings.get(name);
			}
				
			// Blank values are reported as null.
			return emptyToNull(getHeaderValueFromHash(name));
		}
		
		private String getValue(String name) {
			// Unlike getHeaderValue, an unmapped name gives null here instead of a direct lookup.
			String nsapiName = (String) headerNameMappings.get(name);
			if(nsapiName != null) {
                            return emptyToNull(getHeaderValueFromHash(nsapiName));				
			} else {
				return null;
			}
		}

	//------------------------------------------------------------------------------------------------------

		public JRunNSAPIConnection( JRunNSAPI httpApplet )
		{
                    this.httpApplet=httpApplet;
                    try {
                        this.out=httpApplet.getOutputStream();
                    } catch (IOException ex) {
                        System.err.println("[JRunNSAPIConnection] Could not get output stream.");
                    }
		}
		
		public JRunNSAPIConnection(JRunNSAPIDirect jrun, JRunNSAPI httpApplet) {
                    this(httpApplet);
                    this.jrun = jrun;
                    // jrun is assigned before this call because remapURI uses its mapRequest; the
                    // URI comes from the uri request property since the cache is still empty.
                    remapURI(getHeaderValueFromHash("URI"));

		}
		
            private String getString(byte[] data) {
		return JRunUtils.getString(data);
            }

	    /**
	     * headerNameMappings maps a JRun header name to the name
	     *	of the matching NSAPI property.
	     */
	    private static Hashtable getHeaderNameMappings() {
            	Hashtable headerTable = new Hashtable();
            	headerTable.put("QUERY_STRING", "QUERY");
            	headerTable.put("REQUEST_METHOD", "METHOD");
            	headerTable.put("SERVER_PROTOCOL", "PROTOCOL");
            	headerTable.put("PATH_INFO", "PATH");
            	// SERVER_NAME and SERVER_PORT both read HOST, which getServer splits into host and
            	// port.
            	headerTable.put("SERVER_NAME", "HOST");
            	headerTable.put("SERVER_PORT", "HOST");
            	headerTable.put("URI", "URI");
            	headerTable.put("PATH_TRANSLATED", "PPATH");
            	// REMOTE_HOST and REMOTE_ADDR both read the IP property, so both return the
            	// address.
            	headerTable.put("REMOTE_HOST", "IP");
            	headerTable.put("REMOTE_ADDR", "IP");
            	headerTable.put("REMOTE_USER", "AUTH_USER");
				headerTable.put("REQUEST_LINE", "CLF_REQUEST");
				headerTable.put("HTTPS_KEYSIZE", "KEYSIZE");
				headerTable.put("HTTPS_SECRETSIZE", "SECRET_KEYSIZE");
				headerTable.put("HTTPS", "SECURITY_ACTIVE");
				
            	return headerTable;
            }
	    
	    private String getHostName(String header) {
		    return getValue(header);
	    }
            
            /**
             * For "myhost:8080" this returns "myhost" or "8080"; with no colon the port defaults
             * to "80". countTokens counts what remains after the host, so more than one colon also
             * falls back to 80. Other names, or no HOST value, give null.
             */
            private String getServer(String header) {
		    String hostAndPort = getValue(header);
		    if(hostAndPort != null) {
                        StringTokenizer st = new StringTokenizer(hostAndPort, ":", false);
                        String host = st.nextToken();
                        String port = "80";
                        if(st.countTokens() == 1) {
                            port = st.nextToken();
                        }
                        if(header.equals("SERVER_NAME")) {
                            return host;
                        }
                        if(header.equals("SERVER_PORT")) {
                            return port;
                        }
		    }
		    return null;
            }
   
		public void writeClient(byte[] cdata, long offset, long cbytes) throws IOException {
			// Each write is flushed, so body chunks reach the client as they are produced; the
			// long offset and count are cast to int.
			out.write(cdata, (int)offset, (int)cbytes);
                        out.flush();
		}

		public void writeHeader(MultiKeyContainer headers) throws IOException {
			Enumeration en = headers.names();
			while(en.hasMoreElements()) {
				String name = (String)en.nextElement();
				String values[] = headers.get(name);
				for(int i = 0; i < values.length; i++) {
					//the Connection header is not passed on
					if(!name.toLowerCase().equals("connection")) {
						httpApplet.setResponseProperty( name.toLowerCase(), values[i]);
					}
				}
			}
			// startResponse comes after every property is set, so the status and all header
			// properties must be in place before this call.
			httpApplet.startResponse();
		}


		public void writeHeader(String h) throws IOException {
			// The text is sent as body bytes exactly as given, line endings included, without
			// touching response properties.
			byte data[] = getBytes(h);
			writeClient(data, 0, data.length);
		}
		

		public Enumeration getHeaderNames() {
			if(headers == null) {
                            headers = new Hashtable(NSAPI_HEADERS.length);
			} 

			for(int i = 0; i < NSAPI_HEADERS.length; i++) {
                            String header = NSAPI_HEADERS[i];
                            String val;
                            // For example User-Agent is read as user-agent and stored as
                            // USER_AGENT; headers the applet lacks are left out, so the keys cover
                            // only present headers plus anything already cached.
                            if(headers.get(header) == null) {
                                if((val = httpApplet.getHeader(header.toLowerCase())) != null) {
                                    headers.put(header.toUpperCase().replace('-','_'),val);
                                }
                            }
			}
			return headers.keys();
		}


		public String getScheme() {
                    String proto;
                    // A protocol value such as "HTTP/1.0" yields "http"; with no value the scheme
                    // is "http".
                    if((proto = httpApplet.getHeader("protocol")) == null) {
                        return "http";
                    } else if(proto.indexOf("/") != -1) {
                        proto = proto.substring(0, proto.indexOf("/"));
                    }
                    return proto.toLowerCase();
		}


		public InputStream readPostData() throws IOException {
			String meth = httpApplet.getMethod();
			try {
				// A null method throws inside the try, so it also falls through to the empty
				// stream.
				if(meth.equals("POST") || meth.equals("PUT")) {
					return httpApplet.getInputStream();
				}
			} catch(Exception e) {
				System.err.println("readPostData: " + e.toString());
			}
			// Other methods, or any exception, give an empty stream rather than null.
			return new ByteArrayInputStream(new byte[0]);
		}


		public void finish() {
			try {
				out.flush();
			}
			catch( IOException e ) {};
		}

		
		public String getRealPath(String servletPath) {
                    // A null path, as when there is no path info, is translated as the root.
                    if(servletPath == null) {
                        servletPath = "/";
                    }
                    return httpApplet.translateURI( servletPath );
		}
		
		//----------------------------------------------------------------
                
                private String emptyToNull(String s) {
                    if(s == null)
		        return s;
		    // Whitespace-only values count as empty.
		    if(s.trim().equals("")) {
		        return null;
		    }
		    return s;
		}
               
                private byte[] getBytes(String data) {
                   return JRunUtils.getBytes( data );
                }

    
}
