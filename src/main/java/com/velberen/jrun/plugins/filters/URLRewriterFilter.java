package com.velberen.jrun.plugins.filters;

import com.velberen.jrun.plugins.ssi.GenericTagableHandler;
import com.velberen.jrun.plugins.ssi.ITagableData;
import com.velberen.jrun.plugins.ssi.SSIAbortException;
import com.velberen.jrun.plugins.ssi.SSITaglet;
import com.velberen.jrun.plugins.ssi.TagableHandler;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * class: URLRewriterFilter
 * desc: Pattern filter to rewrite URLs with added arguments for session tracking.
 *
 *		The URL attributes of FORM, FRAME, AREA and A tags in the filtered stream are passed
 *		through HttpServletResponse.encodeUrl, so sessions can be tracked even when the
 *		browser does not accept cookies.
 */
public class URLRewriterFilter extends HttpServlet {

	/**
	 * Built in init and afterwards only read, so all requests share the same taglets.
	 */
	private Vector taglets;

	/*
	 class: URLEncodeTaglet
	 desc: A tagable which rewrites a single type of tag's URL to be encoded.
		
	 */
	class URLEncodeTaglet extends SSITaglet {
		private char[] startPat;
		private char[] endPat;
		private String sStartPat;
		private String sEndPat;
		private String encodeName;

		// type in a tag and a potential encoding target (attribute, like HREF)
		URLEncodeTaglet(String tag, String encode) {
			// searched pattern
			sStartPat = "<" + tag + " ";
			// the tag ends with the closing bracket
			sEndPat = ">";
			// The string forms are written back in handleTag and the char arrays are what gets
			// matched, so each pair must stay equal.
			startPat = sStartPat.toCharArray();
			endPat = sEndPat.toCharArray();
			encodeName = encode;
		}
		
		// return start pattern
		public char[] getStartPattern() {
			return startPat;
		}
		
		// return end pattern
		public char[] getEndPattern() {
			return endPat;
		}
		
		// handle the tag
		public void handleTag(
		ITagableData tagable,
		Servlet servlet,
		HttpServletRequest req,
		HttpServletResponse resp)
		throws ServletException, IOException {
			// open output stream
			PrintWriter out = resp.getWriter();
			// write the tag start
			out.print(sStartPat);
			// build a replacement token of "key=value " for each argument we encode
			String values = URLRewriterFilter.this.buildUrlEncodedArgumentList(encodeName, tagable, resp);
			// write the rebuilt arguments
			out.print(values);
			// finish the tag body
			out.print(sEndPat);
		}
	}
	/*
	 method: buildUrlEncodedArgumentList
	 desc: This method is used to (re)build the outgoing arguments to this tag,
				but encodes one parameter name (the encodeName) as a URL value
		
	 */
	static String buildUrlEncodedArgumentList(
		String encodeName,
		ITagableData tagable,
		HttpServletResponse resp) {
		// get parameter list
		Enumeration parameterNames = tagable.getParameterNames();
		// Each parameter is written back as name="value" plus a space, in the order the tag data
		// gives. For example, with target="main" and an encoded href, the result is
		// 'href="<encoded>" target="main" '.
		StringBuffer out = new StringBuffer();
		// cycle over paramater names
		while (parameterNames.hasMoreElements()) {
			// get name
			String name = (String) parameterNames.nextElement();
			// get value
			String value = tagable.getParameter(name);
			// if this is the name we want to encode, encode it
			if (name.equals(encodeName)) {
				// use the built-in servletResponse encodeUrl(url) method to build a session-tracking URL
				value = resp.encodeUrl(value);
			}
			// Values go back inside double quotes exactly as returned, and only the encodeName
			// parameter is changed.
			out.append(name + "=\"" + value + "\" ");
		}
		// With no parameters this is empty, so the taglet writes "<A >".
		return out.toString();
	}
	
	/*
	 method: service
	 desc: This is the entry point method for this filter
		
	 */
	public void service(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
	
		// make sure a session exists
		req.getSession(true);

		// make sure content-type is propagated 
		if (req.getContentType().toLowerCase().startsWith("text"))
			resp.setContentType(req.getContentType());
		else
			resp.setContentType("text/html");
			
 		// get a TagableHandler to use to parse the input stream / response stream.
 		TagableHandler handler = new GenericTagableHandler(resp.getWriter());
			
		// The session is created at the top of service so that encodeUrl, called by the taglets
		// during handleData, has a session to track. An SSIAbortException ends parsing quietly,
		// and output already written stays.
		handler.setTagables(taglets);
		// set the data source (the string/stream data being parsed)
		handler.setDataSource(handler.readChars(req.getInputStream()));
		// allow a taglet to abort further processing
		try {
			// actually parse the data source, and rewrite the results into the response
			handler.handleData(this, req, resp);
		} catch (SSIAbortException ssie) {
		}
	}

	/*
	 method: init
	 desc: This is the begin method for this servlet. Our taglets are initialized here.
		
	 */
	public void init(ServletConfig cfg) throws ServletException {
		// super.init must come first so getServletConfig works for this servlet.
		super.init(cfg);
		// rebuild vector
		taglets = new Vector();
		// add tagables
		taglets.addElement(new URLEncodeTaglet("FORM", "action"));
		taglets.addElement(new URLEncodeTaglet("FRAME", "src"));
		taglets.addElement(new URLEncodeTaglet("AREA", "href"));
		// The trailing space in each start pattern keeps "<A " from matching the start of "<AREA
		// ".
		taglets.addElement(new URLEncodeTaglet("A", "href"));
	}
}
