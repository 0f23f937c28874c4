/*
 * Gives servlets a context that hands servlet lookup, loading, timing and logging to a shared JRun
 * instance. It keeps its own attribute table, which the constructor seeds with JRun's root path,
 * properties path, properties object and the instance itself. It also maps a fixed set of file
 * suffixes to MIME types. Dispatchers it creates run the servlet mapped to a URI: forward passes
 * the unwrapped request and response on after remapping the URI, while include runs the target
 * against a chained connection and copies its redirect, cookies and output back. Resource lookups,
 * init parameters and named dispatchers yield null or nothing.
 */
package com.velberen.jrun;

import com.velberen.jrun.service.ServiceManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* JRunServletContext.java - This is the implementation of the application
* context class at run-time: an interface into server services.
*/
public class JRunServletContext implements ServletContext {
	/**
	 * Engine that every servlet lookup, load, unload, timing query and log call is routed through.
	 */
	JRun jrun;
	/**
	 * Used for alias resolution and dispatcher mapping; the constructor seeds attributes from
	 * jrun.getProps(), not from this field.
	 */
	JRunProperties props;

	// A hashtable to hold servlet context attributes in.
	private Hashtable attributes;

    ////////////////////////////////////////////////////////////////////
	// Methods implemented (from ServletContext interface).
    //

	public Enumeration getServletNames() {
		return jrun.getServletNames();
	}

	// Resources are not served through the context.
	public URL getResource(String path) {
		return null;
	}

	public void log(String text) {
		jrun.eventLog(text);
	}

	public void log(Exception e, String text) {
		jrun.eventLog(e, text);
	}

	/**
	 * The arguments are swapped to fit eventLog's (Throwable, String) order, so both exception
	 * overloads log the same way.
	 */
	public void log(String text, Throwable e) {
		jrun.eventLog(e, text);
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	/**
	 * Hashtable rejects null names and values with a NullPointerException, so a null object cannot
	 * be stored; use removeAttribute instead.
	 */
	public void setAttribute(String name, Object object) {
		attributes.put(name, object);
	}

	public Calendar getTimeLoaded(String name) {
		return jrun.getTimeLoaded(name);
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	public JRunServletContext(JRun jrun, JRunProperties props) {
		this.jrun = jrun;
		this.props = props;
		attributes = new Hashtable();
		// These four keys are present from construction; a later setAttribute with the same key
		// replaces the value.
		attributes.put("jrun.rootdir", jrun.getProps().getJRunRootPath());
		attributes.put("jrun.propsdir", jrun.getProps().getPropertiesPath());
		attributes.put("jrun.props", jrun.getProps());
		attributes.put("jrun.instance", jrun);
	}

	public void unloadServlet(String name_in) throws ServletException {
		jrun.unloadServlet(this, name_in);
	}

	public Servlet loadServlet(String name_in) throws ServletException {
		// A non-null load time means JRun already holds this servlet, so a second explicit load is
		// refused.
		if (jrun.getTimeLoaded(name_in) != null) {
			throw new ServletException("Servlet already loaded.");
		}
		Servlet servlet = jrun.getServlet(name_in, this);
		if (servlet == null) {
			throw new ServletException("Could not load servlet '" + name_in + "'.");
		}
		return servlet;
	}

	/**
	 * Matching is by case-sensitive suffix, so "a/b.htm" gives "text/html" but "photo.JPG" falls
	 * through to null, as does any unlisted extension.
	 */
	public String getMimeType(String url) {

		if (url.endsWith(".html") || url.endsWith(".htm")) {
			return "text/html";

		} else if (url.endsWith(".txt")) {
			return "text/plain";

		} else if (url.endsWith(".gif")) {
			return "image/gif";

		} else if (url.endsWith(".jpg") || url.endsWith(".jpeg")) {
			return "image/jpeg";

		} else if (url.endsWith(".tiff") || url.endsWith(".tif")) {
			return "image/tiff";

		} else if (url.endsWith(".class")) {
			return "application/octet-stream";

		} else if (url.endsWith(".au")) {
			return "audio/basic";

		} else if (url.endsWith(".ra") || url.endsWith(".ram")) {
			return "audio/x-pn-realaudio";

		} else if (url.endsWith(".wav")) {
			return "audio/wav";

		} else if (url.endsWith(".mpg") || url.endsWith(".mpeg")) {
			return "video/mpeg";

		} else if (url.endsWith(".qt") || url.endsWith(".mov")) {
			return "video/quicktime";

		} else if (url.endsWith(".ps")) {
			return "application/postscript";

		} else if (url.endsWith(".wrl")) {
			return "x-world/x-vrml";

		} else if (url.endsWith(".pac")) {
			return "application/x-ns-proxy-autoconfig";

		} else {
			return null;
		}
	}

	public Calendar getLastRequestTime(String name) {
		return jrun.getLastRequestTime(name);
	}

	public Servlet getServlet(String name_in) throws ServletException {
		return jrun.getServlet(name_in, this);
	}

	/**
	 * The allow_unloaded flag does not affect the call; the result is the same as
	 * getServlet(name_in).
	 */
	public Servlet getServlet(String name_in, boolean allow_unloaded) throws ServletException {
		return jrun.getServlet(name_in, this);
	}

	public InputStream getResourceAsStream(String path) {
		return null;
	}

	public String getServerInfo() {
		return "JRun/" + ServiceManager.VersionString;
	}

	public Enumeration getAttributeNames() {
		return attributes.keys();
	}

	/**
	 * Together with getMinorVersion this reports servlet API version 2.1.
	 */
	public int getMajorVersion() {
		return 2;
	}

    //////////////////////////////////////////////////////////////////////////
	// Other methods.
	//

	protected String getNameFromAlias(String name_in) {
		return props.getNameFromAlias(name_in);
	}

	public RequestDispatcher getRequestDispatcher(String uripath) {
		return new JRunRequestDispatcher(uripath);
	}

	public Enumeration getLoadedServletNames() {
		return jrun.getServletClassNames(this);
	}

	public Enumeration getServlets() {
		return jrun.getServlets();
	}

	public Servlet getServletReference(String name_in) throws ServletException {
		return jrun.getServlet(name_in, this);
	}

	public String getRealPath(String path) {
		return jrun.getRealPath(path);
	}

	public JRunProperties getProps() {
		return props;
	}

	/**
	 * Every uripath yields this same context.
	 */
	public ServletContext getContext(String uripath) {
		return this;
	}

	public int getMinorVersion() {
		return 1;
	}

	class JRunRequestDispatcher implements RequestDispatcher
	{
	    private String uripath = null;

		JRunRequestDispatcher(String uripath)
		{
			this.uripath = uripath;
		}

		/**
		 * Wrappers are peeled one level so the casts below reach the JRun request and response; if
		 * unwrapping throws, the original objects are kept.
		 */
		public void forward(ServletRequest request, ServletResponse response) throws IOException, ServletException
		{
		    try {
			    if (request instanceof ServletRequestWrapper)
					request = ((ServletRequestWrapper) request).getServletRequest();
			    if (response instanceof ServletResponseWrapper)
					response = ((ServletResponseWrapper) response).getServletResponse();
			} catch (Throwable t) {
			    // Unwrapping failures are ignored.
			}

		    // The check is a case-insensitive prefix match: with uripath "/foo", a current URI of
		    // "/Foo/bar" or "/foobar" is refused as well.
		    if (((HttpServletRequest) request).getRequestURI().toLowerCase().startsWith(uripath.toLowerCase()))
		    	throw new IllegalStateException("Cannot forward to same URI '" + uripath + "'.");

			// Forwarding is refused once the caller has obtained either output channel.
			if ((((JRunServletResponse) response).getOutputStreamCalled)) {
				throw new IllegalStateException("Cannot forward when getOutputStream() already called.");
			} else if (((JRunServletResponse) response).getWriterCalled) {
				throw new IllegalStateException("Cannot forward when getWriter() already called.");
			}

			// Get the servlet to call.
			String newmapping[] = JRunUtils.mapRequest(props, uripath, "", "");
			// Index 3 of the mapping holds the servlet name that runServlet is called with; null
			// or empty means nothing matched.
			if ( (newmapping[3] == null) || (newmapping[3].length() == 0) ) {
				throw new ServletException("No mappings found for '" + uripath + "'.");
			}

			// Set new URI so request ends up in the new servlet.
			((JRunServletRequest) request).remapURI(uripath);

			// Run the new servlet/service.
			jrun.runServlet(newmapping[3], (JRunServletRequest)request,
				(JRunServletResponse)response);
		}

		/**
		 * Runs the target servlet into a captured buffer, then merges its result into the caller's
		 * response instead of replacing it.
		 */
		public void include(ServletRequest request, ServletResponse response) throws IOException, ServletException
		{
		    try {
			    if (request instanceof ServletRequestWrapper)
					request = ((ServletRequestWrapper) request).getServletRequest();
			    if (response instanceof ServletResponseWrapper)
					response = ((ServletResponseWrapper) response).getServletResponse();
			} catch (Throwable t) {
			    // Unwrapping failures are ignored.
			}

		    if (((HttpServletRequest) request).getRequestURI().toLowerCase().startsWith(uripath.toLowerCase()))
		    	throw new IllegalStateException("Cannot include same URI '" + uripath + "'.");

			// Get the servlet to call.
			String newmapping[] = JRunUtils.mapRequest(props, uripath, "", "");
			// Unlike forward, only null is rejected here, so an empty name goes on to runServlet.
			if (newmapping[3] == null) {
				throw new ServletException("No mappings found for '" + uripath + "'.");
			}

			HttpServletRequest _request = (HttpServletRequest) request;
			HttpServletResponse _response = (HttpServletResponse) response;

			// Copy of the parameters currently set on the request.
			Hashtable p = ((JRunServletRequest)_request).getParameterHashtable();
			Hashtable keepem = new Hashtable();
			Enumeration e = p.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				keepem.put(key, p.get(key));
			}

			JRunChainedConnection chainedconn = null;
			JRunServletResponse newresponse = null;

			// Use a chained connection since we're not sending back a fresh
			// copy of the page, just content to insert into the output of
			// the originating servlet.
			chainedconn = new JRunChainedConnection((JRunServletRequest)_request);
			// The new response writes into the chained connection, so the included servlet's
			// output is captured rather than sent to the client.
			newresponse = new JRunServletResponse(chainedconn);
			newresponse.setRequest((JRunServletRequest)_request);
			newresponse.setProps(props);

			// The URI is saved before remapping so it can be restored once the included servlet
			// returns.
			String oldURI = ((JRunServletRequest) _request).getRequestURI();

            // To map to the other servlet, change the URI temporarily,
            // then restore it.
            ((JRunServletRequest) _request).remapURI(uripath);
			// After the run, the original URI and response are put back on the request so the
			// calling servlet continues as before.
			jrun.runServlet(newmapping[3], (JRunServletRequest)_request,
				newresponse);
			((JRunServletRequest) _request).remapURI(oldURI);
			((JRunServletRequest) _request).setResponse((JRunServletResponse) response);

			// Check for a "302 moved temporarily" response: 
			// if found, send it out right now.
			if (newresponse.getStatus() == HttpServletResponse.SC_MOVED_TEMPORARILY) {
				// On a 302 only the first Location header is used for the redirect; the captured
				// cookies and body are not copied.
				String headers[] = chainedconn.getHeaders().get("Location");
				if ((headers != null) && (headers.length > 0))
					_response.sendRedirect(headers[0]);
				return;
			}

			// Copy to original response.
			// Do cookies first.
			// Then do output (either by stream or by writer).
			Cookie cookies[] = newresponse.getCookies();
			if (cookies != null) {
				for (int i = 0; i < cookies.length; i++)
					_response.addCookie(cookies[i]);
			}
			// Output goes through the channel the caller already chose; in the writer case the
			// bytes become a String using the platform default charset.
			if (((JRunServletResponse)response).getWriterCalled) {
				_response.getWriter().print(new String(chainedconn.getOutputData()));
			} else {
				_response.getOutputStream().write(chainedconn.getOutputData());
			}
		}
	}

	/**
	 * The context has no init parameters of its own; servlets have theirs in servlets.properties.
	 */
	public String getInitParameter(String name) {
		// Returns null for every name.
		return null;
	}

	/**
	 * An empty Hashtable's keys give an enumeration with no elements.
	 */
	public Enumeration getInitParameterNames() {
		return new Hashtable().keys();
	}

	/**
	 * No named dispatchers exist; every name yields null.
	 */
	public RequestDispatcher getNamedDispatcher(String name) {
		return null;
	}
}
