package com.velberen.jrun;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * JRunServletConfig provides the javax.servlet.ServletConfig implementation
 * for servlets executed in the JRun Servlet Engine.  This object is passed
 * into the servlet's init() method. 
 */

public class JRunServletConfig implements ServletConfig {
	private Hashtable inits;
	private ServletContext sc;
	private String servletName;
	
	/**
	 * Instantiate a new config object.
	 * @param servletName the name of the servlet for which the config
	 * object is to be mapped
	 * @param sc the ServletContext object to return
	 */
	public JRunServletConfig(String servletName, ServletContext sc) {
		inits = new Hashtable();
		this.sc = sc;
		this.servletName = servletName;
		
		//  Plug in initialization arguments
		String initArgs = ((JRunServletContext) sc).getProps().getInitParameters(servletName);
		if (initArgs == null) {
			return;
		}
			
		StringTokenizer st = new StringTokenizer(initArgs, ",");
		while (st.hasMoreTokens()) {
			// Each comma-separated token is trimmed as a whole. The key and value are not trimmed
			// on their own, so "a = b" gives the key "a " and the value " b".
			String s = st.nextToken().trim();
			// The split is at the first '=', so "a=b=c" gives the key "a" and the value "b=c". If
			// a key repeats, the later value wins.
			int index = s.indexOf("=");
			
			//  An argument without a value maps to the empty string
			if (index == -1) {
				inits.put(s, "");
				continue;
			}
			
			String key = s.substring(0, index);
			String value = s.substring(index + 1);
			inits.put(key, value);
		}
	}
	

	/**
	 * Instantiate a new config object.
	 * @param inits the init parameters of the servlet
	 * @param sc the ServletContext object to return
	 */
	public JRunServletConfig(Hashtable inits, ServletContext sc) {
		// The given table is stored as is, not copied, so later changes to it show through this
		// config.
		this.inits = inits;
		this.sc = sc;
	}



	/**
	 * Return the servlet context from the config.
	 *
	 * @return the servlet context
	 * @see javax.servlet.ServletConfig#getServletContext
	 */
	public ServletContext getServletContext() {
		return sc;
	}
	
	/**
	 * Return a list of init parameters.
	 * @return a list of init parameters
	 * @see javax.servlet.ServletConfig#getInitParameterNames
	 */
	public Enumeration getInitParameterNames() {
		return inits.keys();
	}
	
	/**
	 * Return the value of an init parameter.
	 * @param name the name of the init argument to look up
	 * @return the value of an init parameter
	 * @see javax.servlet.ServletConfig#getInitParameter
	 */
	public String getInitParameter(String name) {
		// Returns null for an unknown name, and an empty string for an argument given without '='.
		return (String) inits.get(name);
	}

	public String getServletName() {
		return servletName;
	}
}
