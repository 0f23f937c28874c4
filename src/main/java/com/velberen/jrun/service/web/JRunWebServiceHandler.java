package com.velberen.jrun.service.web;

import com.velberen.jrun.JRunConnection;
import com.velberen.jrun.JRunGeneric;
import com.velberen.jrun.service.Endpoint;
import com.velberen.jrun.service.EndpointHandler;
import com.velberen.jrun.service.NetworkService;
import com.velberen.jrun.service.ServiceEndpoint;
import com.velberen.jrun.service.TcpEndpoint;
import com.velberen.jrun.service.jrunse.JRunSEService;
import com.velberen.util.MultiKeyContainer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

/**
 * minimal http/1.1 server
 *
 */
public class JRunWebServiceHandler
	implements EndpointHandler, JRunConnection
{
	// name of the servlet being invoked
	private String servletName;
	// servlet location of the current request
	private String servletPath;
	// path information of the current request
	private String pathInfo;
	// explicitly mapped real (absolute) path
	private String translatedPath;
	// hashtable of all http 'key: value' header pairs of current request
	private Hashtable headerValues = null;
	// stream to read post data from (if applicable)
	private InputStream postData = null;
	// stream to write output to
	private DataOutputStream out = null;
	// handle to the jrun-engine layer
	private JRunGeneric jrun = null;
	// access to service configuration properties (jws-side)
	private Properties props = null;
	// virtual paths
	private String[] vpaths;
	// real paths
	private String[] rpaths;
	// keep alive status of the current request
	boolean keepAlive = false;
	// keep alive property, allow or not
	boolean useKeepAlive = true;
	// File to write Log entries.
	private File logFile;

	// a convenience vector accumulating log-entries 
	// -- cleared after writing them to 'access.log'
	private static Vector logCache = null;
	// thread local storage, keyed by thread name
	private static Hashtable threadLocalStorage = null;
	// how many requests before we update the log-file
	private static final int logCacheSize = 10;

	public void writeStatus(int returnCode, String responseLine)
		throws IOException
	{
		// status line buf
		StringBuffer statusLineBuf = new StringBuffer();
		// add protocol version (we use HTTP/1.1)
		statusLineBuf.append("HTTP/1.1");
		// return code (ex. 200, 404, 500, etc.)
		statusLineBuf.append(" " + returnCode + " ");
		// response line (ex. OK, Found, Server Error)
		statusLineBuf.append(responseLine + "\r\n");
		// write status
		writeStatus(statusLineBuf.toString());
		LogEntry e = (LogEntry)getTLStorage();
		// set log entry for nullpointers
		if (e != null) e.setStatus (returnCode);
	}

	public void writeStatus(String status) {
		try {
			out.writeBytes(status);
		}
		catch (IOException e) {}

		// read in return code for log entry
		StringTokenizer tok = new StringTokenizer(status, " ");
		// Skip Version information
		tok.nextToken();
		// An unparseable status line leaves the log entry unchanged. Write errors above are
		// ignored too.
		try {
			// get return code
			int code = Integer.parseInt(tok.nextToken());
	
			LogEntry e = (LogEntry)getTLStorage();
			// set log entry for nullpointers
			if (e == null) return;
			e.setStatus (code);
		} catch (Exception e) {}
	}

	private void clearTLStorage() {
		// clear thread local stuff...
		threadLocalStorage.remove (Thread.currentThread().getName());
	}

	public void remapURI(String servletPath) {
		String[] mapping = jrun.mapRequest(servletPath, "", "");
		String type = mapping[1];
		String what = mapping[2];
		String name = mapping[3];
		servletName = name;

		// implement remapping
		if (type.equals("prefix")) {
			// remapped request of form /servlet/...
			if ((what == null)||(what.trim().length() == 0))
				this.servletPath = servletPath;
			else this.servletPath = what;
			// assign the path information
			if (servletPath.length() > this.servletPath.length())
				pathInfo = servletPath.substring(this.servletPath.length());
			else pathInfo = null;
		} else if (type.equals("prefix-root")) {
			// remapped request of form /servlet/...
			this.servletPath = what + "/" + name;
			// assign the path information
			if (servletPath.length() > this.servletPath.length())
				pathInfo = servletPath.substring(this.servletPath.length());
			else pathInfo = null;
		} else if (type.equals("suffix")) {
			// remapped request of form *.suffix
			if (what.startsWith("*")) what = what.substring(1);
			int where = servletPath.indexOf(what);
			// The suffix is searched by its first occurrence. With "/app/foo.jsp/extra" and
			// ".jsp", where is 8, so SCRIPT_NAME becomes "/app/foo.jsp" and PATH_INFO "/extra". A
			// path ending in the suffix keeps no path info.
			if (where + what.length() >= servletPath.length()) {
				this.servletPath = servletPath;
				pathInfo = null;
			} else {
				this.servletPath =
					servletPath.substring(0, (where + what.length()));
				pathInfo =
					servletPath.substring(where + what.length());
			}
		} else {
			// no remapping, normal request looked up in the webroot
			this.servletPath = servletPath;
			pathInfo = null;
		}
		// This is reset so PATH_TRANSLATED is recomputed lazily from the new pathInfo instead of
		// returning a value from an earlier mapping.
		translatedPath = null;
		// changed the URI header inplace
		headerValues.put("URI", servletPath);
	}

	public String getHeaderValue(String name) {
		// implement call from JRun a la getRemappedPath
		if (name.equals("JRUN_SERVLET"))
			return servletName;
		else if (name.equals("SCRIPT_NAME"))
			return servletPath;
		else if (name.equals("PATH_INFO"))
			return pathInfo;
		else if (name.equals("PATH_TRANSLATED")) {
			// The value is computed once per mapping; remapURI resets the cache.
			if (translatedPath == null)
				return (translatedPath = getRealPath(pathInfo));
			else return translatedPath;
		// default-case: just a standard CGI variable
		} else
			return (String)headerValues.get(
				name.replace('-', '_').toUpperCase());
	}

	private void handleOutput(OutputStream out) {
		// Remapping must happen before jrun is called, because the engine reads SCRIPT_NAME,
		// PATH_INFO and JRUN_SERVLET through getHeaderValue.
		remapURI(getHeaderValue("URI"));
		// buffered output with a size of 1kb
		try {
			this.out = new DataOutputStream(
				new BufferedOutputStream(out, 1024)
			);
		} catch (Exception e) {
			System.err.println("WebService, handleOutput: "+e);}
		// the real contact between jrun-engine and this handler:
		jrun.handleConnection(this);
	}

	public void handleRequest(Endpoint ep)
		throws IOException
	{
		// try to store the caller
		Socket caller = ((TcpEndpoint)ep).getSocket();
	    // Setting up streams
		InputStream in = caller.getInputStream();
		OutputStream out = caller.getOutputStream();

	    //in & out are two principal communication streams -
		//first one is a input stream - to get http request from web server,
	    //and second is an output one, to send http response to web server
  		DataInputStream i_stream = null;
		// alloc streams
		try {
			i_stream = new DataInputStream(
				new BufferedInputStream(in, 1024));
		} catch (Exception e)
			{ System.out.println("Getting streams: "+e.getMessage());}

		headerValues = new Hashtable();

	    // Processing input
		// current line of the http request
		String aLine = "";
		// first line of the http request, e.g. "GET /index.html HTTP/1.1"
		String requestLine = "";
		// true until the request line has been read
		boolean firstLine = true;
		// try/catch-block for handling invalid http requests:
		// a missing line or a header line without ':' cannot
		// produce a valid substring-call.
		try {
			// treat the headers first -- read in line per line,
			// until you read the empty line after the header info
			header_loop: while (true) {
				aLine = i_stream.readLine();
				// An empty line ends the headers; one before the request line (a stray CRLF) is
				// skipped. At end of stream readLine returns null, which throws and is caught below.
				if (aLine.length() == 0) {
					if (firstLine) continue header_loop;
					break header_loop;
				}
				// the first line is the request line like "GET /..."
				if (firstLine) {
					requestLine = aLine;
					firstLine = false;
				// header detected, put header/value pair into container
				} else {
					// A header line without ':' makes indexOf return -1, so substring throws and
					// the whole request is dropped.
					String key = aLine.substring(0, aLine.indexOf(":"));
					key = key.trim().replace('-', '_').toUpperCase();
					String value = aLine.substring(aLine.indexOf(":") + 1, aLine.length());
					value = value.trim();
					headerValues.put(key, value);
				}
			}
		} catch (Exception e) {
			// Leaving here writes no response and creates no log entry; the connection is closed.
			ep.release();
			return;
		}

		// now start to retrieve the request data which must be set as new header values
		String method = requestLine.substring(0, requestLine.indexOf(" "));
		String request = requestLine.substring(requestLine.indexOf(" "), requestLine.length()).trim();

		//parse request
		String uri, query_string = "";
		//save request URI if it is detected
		if (request.indexOf(" ") != -1) {
			// Everything after the URI is taken as the protocol, for example "HTTP/1.1".
			uri = request.substring(0, request.indexOf(" ")).trim();
			headerValues.put("SERVER_PROTOCOL", request.substring(request.indexOf(" ")).trim());
		} else uri = request.trim();

		// extract query string of request
		int query = uri.indexOf("?");
		// if query string is detected, then save query string in special field
		if (query != -1) {
			// The split happens at the first '?'. "/a?b=1" gives URI "/a" and QUERY_STRING "b=1".
			// An empty query is not stored.
			String tmpuri = uri.substring(0, query);
			query_string = uri.substring(query + 1, uri.length()).trim();
			uri = tmpuri;
		}
		headerValues.put("URI", uri);
		headerValues.put("REMOTE_ADDR", caller.getInetAddress().getHostAddress());
		// This is the numeric address; no host name lookup is done.
		headerValues.put("REMOTE_HOST", caller.getInetAddress().getHostAddress());
		headerValues.put("SERVER_NAME", caller.getLocalAddress().getHostAddress());
		headerValues.put("SERVER_PORT", caller.getLocalPort()+"");
		if (!query_string.equals("")) headerValues.put("QUERY_STRING", query_string);
		headerValues.put("REQUEST_METHOD", method);

		// with POST requests, the caller can read in post data later on
		postData = i_stream;

	    // Create the info about the request
		if(useKeepAlive &&
			"Keep-alive".equalsIgnoreCase((String)headerValues.get("CONNECTION")))
			keepAlive = true;
		else
			keepAlive = false;

		// The log entry must be stored before handleOutput, so that writeStatus and writeClient
		// can find it and update it.
		try {
			// put the logging stuff into thread local storage AFTER
			// setting the keepAlive property
			putTLStorage(new LogEntry((String)headerValues.get("REMOTE_ADDR"), 
				requestLine));
			// handleOutput (translate request, hand it to jrun)
			handleOutput(out);
		} finally {
			// release the endpoint unless the connection is kept alive
			if (!useKeepAlive || !keepAlive) ep.release();

			// Storage is keyed by thread name and is cleared here. Otherwise a later request on a
			// thread with the same name would update a stale entry.
			LogEntry e = (LogEntry)getTLStorage();
			if (e != null) {
				// just stores the logging of this thread of current
				// service in a vector for access.log flushing
				addLogEntry (e, logFile);
				// clear thread-local storage
				clearTLStorage();
			}
		}
	}

	// helper methods to deal with thread local storage
	private void putTLStorage (Object obj) {
		threadLocalStorage.put(Thread.currentThread().getName(), obj);
	}

	private Object getTLStorage() {
		return threadLocalStorage.get(Thread.currentThread().getName());
	}

	// JRunConnection.writeClient(...)
	// writes requested length to inner data-Stream
	public void writeClient(byte[] data, long start, long length)
		throws IOException
	{
		// write data out
		out.write (data, (int)start, (int)length);
		// set the length parameter of current log entry
		LogEntry e = (LogEntry)getTLStorage();
		if (e != null) e.setLength(e.getLength() + (int)length);
	}

	/**
	 * Entries are batched and written once logCacheSize of them are cached. Passing a null entry
	 * forces a flush of whatever is cached. The method is static synchronized because logCache is
	 * shared by all handler instances.
	 */
	private static synchronized void addLogEntry (LogEntry e, File f) {
		if (e != null) logCache.addElement (e);
		// do nothing
		if ((e != null) && (logCache.size() < logCacheSize)) return;
		// The cache is emptied in finally, so entries are dropped even when the file cannot be
		// written.
		try {
			// open the log file for appending
			RandomAccessFile logOut = new RandomAccessFile(f, "rw");
			// seek to end of file
			logOut.seek (logOut.length());
			// use a StringBuffer to minimize number of output calls...
			StringBuffer buf = new StringBuffer();
			Enumeration en = logCache.elements();
			while (en.hasMoreElements()) {
				LogEntry entry = (LogEntry)en.nextElement();
				// log entry time, in GMT
				DateFormat df =	new SimpleDateFormat(
					"dd/MMM/yyyy:HH:mm:ss zz"
				);
				df.setTimeZone(TimeZone.getTimeZone("GMT"));
				// The timestamp is taken at flush time, so every entry in one batch shows the same
				// time.
				String date = df.format(new Date());
				// build log entry in the form:
				// host-client "-" "-" [MessageTimeStamp] "(S)FileLoc(E)"
				// HttpStatusCode BytesOutSize
				buf.append (
					entry.getIP()+
					" - - ["+date+"] "+
					"\""+entry.getRequest()+"\" "+
					entry.getCode()+
					" "+entry.getLength()+"\r\n"
				);
			}
			logOut.write(buf.toString().getBytes());
			logOut.close();
		} catch (Exception e1) {
			System.err.println("JWS: Could not add log entry. "+e1.toString());
		} finally {
			// now really clear the buffer
			logCache.removeAllElements();
		}
	}

	// writes the passed in multi-key container to the data output stream
	public void writeHeader(MultiKeyContainer mkc)
		throws IOException
	{
		boolean hasConnection = false;
		StringBuffer header = new StringBuffer();
		// step over all elements in mkc
		for (Enumeration e = mkc.names(); e.hasMoreElements(); ) {
			// get header single key value, e.g. "connection"
			String key = (String)e.nextElement();
			// get array of Strings associated with current key
			String ar[] = mkc.get(key);
			// write header an loop off all Strings
			for (int i = 0; i < ar.length; i++)
				header.append(key + ": " + ar[i] + "\r\n");
			// keep-alive survives only if the response sends a Connection header whose first value
			// is "keep-alive". A response without any Connection header also turns it off below.
			if (keepAlive && key.equalsIgnoreCase("connection")) {
				hasConnection = true; 
				if(!ar[0].equalsIgnoreCase("keep-alive"))
					keepAlive = false;
			}
		}
		if (!hasConnection && keepAlive) {
			keepAlive = false;
		}
		// This header is always appended after the container's headers, even if the container
		// already holds one.
		header.append("Server: JRun Web Server/2.3\r\n");
 		// end header with extra \r\n
		header.append("\r\n");
		// write out to response
		writeHeader(header.toString());
	}

	// writes a preformatted header string to the response
	public void writeHeader(String header)
		throws IOException
	{
		// write headerString
		out.writeBytes(header);
	}

	// returns the the possession of all header names
	public Enumeration getHeaderNames()
	{
		return headerValues.keys();
	}

	// returns request scheme
	// for plain http, the request scheme is 'http'
	public String getScheme()
	{
		return "http";
	}

	// returns a stream to read post data from
	public InputStream readPostData()
		throws IOException
	{
		// Each call wraps postData in a new buffer. Bytes buffered by an earlier wrapper are not
		// visible to a later one.
		return new BufferedInputStream(postData, 1024);
	}

	public void init (NetworkService service, ServiceEndpoint cfg) {
		props = new Properties();
		FileInputStream in = null;

		// initialize static beans
		synchronized (this) {
			// These statics are created once and shared by every handler instance.
			if (logCache == null) {
				logCache = new Vector(logCacheSize);
				// the entries still cached when the JSM exits are written then
				Runtime.getRuntime().addShutdownHook(new Thread() {
					public void run() { addLogEntry(null, logFile); }
				});
			}
			// init TLS storage
			if (threadLocalStorage == null)	threadLocalStorage = new Hashtable();
		}
		// log file sits in '<rootdir = instance dir>/logs/access.log'
		logFile =
		 	new File(
			 	cfg.getProperties().getProperty("service.rootdir")+
				File.separator+"logs"+
				File.separator+"access.log"
			);
			
		// try to init the instance local copy of props
		try {
			// If web.properties is missing, props stays empty. Boolean.valueOf(null) is false, so
			// keep-alive is then off.
			props.load(in = new FileInputStream(
				cfg.getProperties().getProperty("service.rootdir")+
				File.separator+"properties"+
				File.separator+"web.properties"
			));
		} catch (Exception e) {
			System.err.println(
				"JRunWebServiceHandler: could not load properties ("
				+e.getMessage()+")"
			);
		} finally {
			// close the stream, ignoring failures
			try {in.close();} catch (Exception e) {;}
		}
		// if keep-activ requests can be handled at all...
		try {
			useKeepAlive = Boolean.valueOf(props.getProperty("keepalive.active")).booleanValue();
		} catch (Exception E) {;}

        // lookup service that contains jrun
        String serviceId = props.getProperty("jseserviceid");
		if (serviceId == null) {
			System.err.println(
				"JRunWebServiceHandler: no 'jseserviceid' property defined, "+
				"using 'jse'."
			);
			serviceId = "jse";
		}

		// instantiating the virtual paths
		Properties pathProps = new Properties();
		try {
			pathProps.load(in = new FileInputStream(
				cfg.getProperties().getProperty("service.rootdir")+
				File.separator+"properties"+
				File.separator+"paths.properties"
			));
		} catch (IOException e) {
			System.err.println(
				"Could not load '"+
				cfg.getProperties().getProperty("service.rootdir")+
				File.separator+"properties"+
				File.separator+"paths.properties"+
				"' file."
			);
		} finally {
			// close the stream, ignoring failures
			try {in.close();} catch (Exception e) {;}
		}
		// With no mappings, getRealPath always returns null.
		if (pathProps.size() == 0) {
			System.err.println(
				cfg.getProperties().getProperty("service.rootdir")+
				File.separator+"properties"+
				File.separator+"paths.properties"+
				"' does not contain any virtual path mappings."
			);
		}
		
		int i = 0;
		vpaths = new String[pathProps.size()];
		rpaths = new String[pathProps.size()];
		// vpaths and rpaths are parallel arrays: index i holds a virtual path and its real
		// directory.
		for (Enumeration e = pathProps.propertyNames(); e.hasMoreElements();) {
			vpaths[i] = (String)e.nextElement();
			rpaths[i] = pathProps.getProperty(vpaths[i]);
			i++;
		}

		// trying to coerce JRunSEService in the case that one exists
		// next we check if we can get a link to JRun itself
		JRunSEService srv = (JRunSEService) service.resolveName(serviceId);
		// jrun is set only when the named service resolves. The name defaults to "jse".
		if (srv != null) jrun = srv.getJRun();
	}

	// flushes the output buffer
	public void finish() {
		try {
			out.flush();
		} catch (IOException e) {}
	}

	public void shutdown()
	{
	}

	// maps the vpath to the real file system, using the longest matching prefix
    public String getRealPath(String vpath) {
        // This is a longest-prefix match. With "/" mapped to "/www" and "/docs" to "/data/docs",
        // "/docs/a.txt" becomes "/data/docs/a.txt".
        String realPath = null;
		String root = null;
		int max = 0;

		//empty path is a webroot
        if (vpath == null) vpath = "/";

        // Because max starts at 0, an empty virtual path never matches.
        for (int i = 0; i < vpaths.length; i++) {
            if (vpaths[i].length() > max && vpath.startsWith(vpaths[i])) {
                max = vpaths[i].length();
                realPath = rpaths[i] + vpath.substring(max);
                root = rpaths[i];
            }
        }

		// translate the clanky stuff to canonical form
		// ...and if all goes fine
		if (realPath != null) {
			try {
            	// Canonicalizing resolves "..", so the check below sees the real location. A path
            	// leaving its root yields null.
            	realPath = new File(realPath).getCanonicalPath();
				// the mapped path must stay inside its real root
				if (!isWithin(realPath, new File(root).getCanonicalPath()))
					realPath = null;
			} catch (IOException e) {
				System.err.println("web service: "+e.toString());
				realPath = null;
			}
		}
        return realPath;
    }

	// true if path is base itself or lies below base
	private static boolean isWithin(String path, String base) {
		if (path.equals(base)) return true;
		// The separator is appended so that "/data/docs2" is not treated as lying inside
		// "/data/docs".
		String dir = base.endsWith(File.separator) ? base : base + File.separator;
		return path.startsWith(dir);
	}
}
