package com.velberen.jrun;

import com.velberen.jrun.service.proxy.JRunProxyIdentifier;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observer;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A wrapper for the JRun configuration file.
 */
public class JRunProperties implements JRunPropertiesI {
	//  Reloading of Properties
	/** Static collection of all reloadable property objects */
	private static Vector propertyCollection = new Vector();
	
	/** Jrun general */
    private Properties jrunProps;
	private static final String jrunPropsFilename = "jrun.properties";
	
	/** MIME mappings */
    private Properties mimeProps;
	private static final String mimePropsFilename = "mimeservlets.properties";
	
	/** Servlet mapping rules */
    private Properties mappingRulesProps;
    private Vector mappingRulesVector;
	private static final String mappingRulesPropsFilename = "rules.properties";
	
	/** Servlet init properties */
    private Properties servletsProps;
	private static final String servletsPropsFilename = "servlets.properties";
    
	/** Session properties */
    private Properties sessionProps;
	private static final String sessionPropsFilename = "session.properties";
    
	/** Multi-Home properties */
    private Properties multihomeProps;
	private static final String multihomePropsFilename = "multihome.properties";
	
	/** Java properties */
    private Properties javaProps;
	private static final String javaPropsFilename = "java.properties";
	
	/** Client properties */
    private Properties clientProps;
	private static final String clientPropsFilename = "client.properties";
	
	/** JSP properties */
    private Properties jspProps;
	private static final String jspPropsFilename = "jsp.properties";
	
	/** Custom Path translation properties */
    private Properties pathtransProps;
	private static final String pathtransPropsFilename = "pathtrans.properties";
	
	/** Security properties */
    private Properties securityProps;
	private static final String securityPropsFilename = "security.properties";
	
	
	/** Path to search for property files */
    private String propertyPath;
    
    /**
     * We need to fire events to objects which want to respond to changes in the Property file
     * Call this to add listeners that are notified after the properties are loaded.
     * @param o the object to notify
     */
	public void addPropertyChangeListener(Observer o) {
		// Observers are notified only at the end of loadProperties. The load done inside the
		// constructor runs before any listener can be added, so listeners see only later reloads.
		observable.addObserver(o);
	}
	
	/** Instance of observable to trigger beans on property reload */
	private JRunPropertyObservable observable;
	

    /**
     * Reload all of the property collections and deliver them.  This will cause
     * any components relying on a given property to be reloaded.
     */
	public synchronized void reloadAllProperties() {
		// This locks only the instance it is called on, yet it reloads every registered instance.
		Enumeration e = propertyCollection.elements();
		while (e.hasMoreElements()) {
			((JRunPropertiesI) e.nextElement()).loadProperties();
		}
	}
   

    public String getSessionCookieComment() {
		String p = sessionProps.getProperty("session.cookie.comment");
		if (p == null) {
			return "JRun Servlet Engine Session Tracking Cookie";
		}
		return p;
	}
	
    public String getSessionCookieName() {
		String p = sessionProps.getProperty("session.cookie.name");
		if (p == null) {
			return "jrunsessionid";
		}
		return p;
	}
    
    

    /**
     * Returns the list of JRun proxy hosts.
     * @return the list of JRun proxy hosts
     */
	public JRunProxyIdentifier[] getProxyHosts() {
		Vector v = new Vector();
		
		for (Enumeration e = clientProps.propertyNames() ; e.hasMoreElements() ;) {
			String key = (String)e.nextElement();
			// Keys have the form "serverentry.<n>", with the host as the value and <n> as the
			// weight. For example "serverentry.3=hostA" gives hostA a weight of 3. A suffix that
			// is not numeric throws NumberFormatException.
			if (key.startsWith("serverentry")) {
				String weight = (key.substring("serverentry.".length()));
				String host = clientProps.getProperty(key);
				v.addElement(new JRunProxyIdentifier(host, Integer.parseInt(weight)));
			}
		}
		
		// The result follows Hashtable enumeration order, not weight order.
		JRunProxyIdentifier[] hosts = new JRunProxyIdentifier[v.size()];
		for (int i = 0; i < v.size(); i++) {
			hosts[i] = (JRunProxyIdentifier)v.elementAt(i);
		}
		return hosts;
	}
	
	
	public String[] getInitList() {
		Vector v = new Vector();
		for (Enumeration e = servletsProps.propertyNames() ; e.hasMoreElements() ;) {
			String key = (String)e.nextElement();
			// Only the exact values "true" or "Yes" count as a preload. Any other spelling or case
			// is ignored.
			if (key.startsWith("servlet.") && key.endsWith(".preload") && (servletsProps.getProperty(key).equals("true") || servletsProps.getProperty(key).equals("Yes"))) {
				// "servlet." and ".preload" are both 8 characters long, so "servlet.foo.preload"
				// yields "foo".
				v.addElement(key.substring(8, key.length() - 8));
			}
		}

		if (v.size() > 0) {
			String[] s = new String[v.size()];
			for (int i = 0; i < v.size(); i++) {
				s[i] = (String) v.elementAt(i);
			}
			return s;
		}
		// This returns null, not an empty array, when no servlet is marked for preload.
		return null;
	}
	
	
	
    /**
     * Get the number of seconds a session cookie shall live.
     * @return the number of seconds a session cookie shall live.  -1
     * indicates that the session cookie lives until the user
     * shuts down their browser.
     */	
	public int getSessionCookieMaxAge() {
		try {
			// A missing key reaches parseInt as null and throws NumberFormatException. That is
			// caught here, as is a non-numeric value, and both yield -1.
			return Integer.parseInt(sessionProps.getProperty("session.cookie.maxage"));
		} catch (Exception e) {
			return -1;
		}
	}
	
	
    public JRunProxyIdentifier[] getProxyHost() {
		String port = clientProps.getProperty("serverport");
		if (port == null) {
			port = "8080";
		}
		// The host is always the loopback address. Only the port can be configured, and it
		// defaults to 8080. A non-numeric serverport throws.
		String host = "127.0.0.1";

		JRunProxyIdentifier[] s = new JRunProxyIdentifier[1];
		s[0] = new JRunProxyIdentifier(host, Integer.parseInt(port));
		return s;
	}
	
	
	public Enumeration getPathTransKeys() {
		int count = 0;
		Hashtable fromPaths = new Hashtable();
		
		try {
			// A missing or unparsable pathcount leaves count at 0, so no entries are read. The
			// entries are indexed path0 to path(count-1).
			count = Integer.parseInt(pathtransProps.getProperty("pathcount"));
		} catch (Exception e) {
		}
		
		for (int i = 0; i < count; i++) {
			String key = pathtransProps.getProperty("path" + i + ".from");
			// Keying the Hashtable by the value itself collapses duplicate "from" paths into one
			// entry.
			fromPaths.put(key, key);
		}
		return fromPaths.keys();
	}
	
	
	
	
	public String getMappingsValue(String rule) {
		return mappingRulesProps.getProperty(rule);
	}
	
	public String getSessionCookieDomain() {
		return sessionProps.getProperty("session.cookie.domain");
	}
	
	
	public String getPropertiesPath() {
		return propertyPath;
	}
	
	
	public String getSessionPath() {
		String path = sessionProps.getProperty("session.sessionpath");
		// A path counts as absolute if it contains ':' (a drive letter) or starts with '/' or '\'.
		// Any other path is placed under the root directory.
		if (path != null && (path.indexOf(":") != -1 || path.startsWith("/") || path.startsWith("\\"))) {
			return path;
		} else if (getJRunRootPath() != null) {
			return getJRunRootPath() + "/" + path;
		}
		return path;
	}
	
	
	/**
	 * Get the class name of the JRun security manager.
	 * @return the class name
	 */
	public String getSecurityManager() {
		return javaProps.getProperty("securitymanager");
	}

	
	
	public String getNameFromAlias(String name) {
		String servletName = servletsProps.getProperty("servlet." + name + ".code");
		if (servletName == null) {
			// An unknown alias falls back to the name itself.
			servletName = name;
		}
		return servletName;
	}
	
	/**
	 * Return the number of instances at which to start the single-thread model
	 * pool.  This value is defaulted to 6.
	 * @return the single thread pool size
	 */
	public int getSingleThreadPoolSize() {
		int ret = 6;
		String val = jrunProps.getProperty("singlethread.initpoolsize");
		// A blank or unparsable value keeps the default of 6.
		if (val == null || val.trim().length() == 0 ) {
			return ret;
		}
		try {
			ret = Integer.parseInt(val);
		} catch (NumberFormatException nfe) {
		}
		return ret;
	}
		

	
	
	
	public int getMappingsCount() {
		return mappingRulesVector.size();
	}
	
	
	
	public String getJRunRootPath() {
		String path = jrunProps.getProperty("rootdir");
		
		// strip a trailing path separator
		if (path != null && (path.endsWith("/") || path.endsWith("\\")) ) {
			// Only one trailing separator is removed, so "/opt/jrun//" becomes "/opt/jrun/".
			return path.substring(0, path.length() - 1);
		}
		
		return path;
	}
	
	
	/** 
	 * Constructor, which requires the path to the jrun.properties file.
	 * @param propertyPath the path to the property file to parse
	 */
	public JRunProperties(String propertyPath) {
		//  Reloading of Properties
		addToCollection(this);
		
        // All tables exist before any load. With a null path they stay empty, and every getter
        // falls back to its default or null.
        jrunProps = new Properties();
        mimeProps = new Properties();
        servletsProps = new Properties();
        sessionProps = new Properties();
        mappingRulesProps = new Properties();
        mappingRulesVector = new Vector();
        
        multihomeProps = new Properties();
        javaProps = new Properties();
        clientProps = new Properties();
        jspProps = new Properties();
		pathtransProps = new Properties();
		securityProps = new Properties();
		
		observable = new JRunPropertyObservable();
        this.propertyPath = propertyPath;
        
		if (this.propertyPath != null) {
        	loadProperties();
        }
	}
	
	public String[] getServletPath() {
		return getServletPath(jrunProps.getProperty("servletdir"));
	}

	/**
	 * Splits a comma list of servlet directories, each relative one under rootdir.
	 */
	public String[] getServletPath(String servletPath) {
		// servletdir must be present, because StringTokenizer cannot take a null string. Tokens
		// are not trimmed, so in "a, b" the second entry " b" is treated as relative.
		StringTokenizer tokenizer = new StringTokenizer(servletPath, ",");
		String[] servletDirs = new String[tokenizer.countTokens()];
		
		for (int i = 0; i < servletDirs.length; i++) {
			String s = tokenizer.nextToken();
				
			if (s != null && (s.indexOf(":") != -1 || s.startsWith("/") || s.startsWith("\\")) ) {	
				servletDirs[i] = s;
			} else if (getJRunRootPath() != null) {
				servletDirs[i] =  getJRunRootPath() + "/" + s;
			} else {
				servletDirs[i] = s;
			}
		}
		return servletDirs;
	}
	
	
	
	
	/**
	 * Return the servlet path for a given hostname. 
	 * If supplied with an unmatched host name, an attempt shall be made to harvest 
	 * the default value.
	 * @param host the host name for which to get the servlet path.
	 * @return the servlet path for a given host
	 */
	public String getMultiServletPath(String host) {
		String path;
		String hName;
		
		int count = 0;
		try {
			count = Integer.parseInt(multihomeProps.getProperty("hostcount"));
		} catch (Exception e) {
		
		}
		
		// The first pass compares the full host, port included, ignoring case. host must not be
		// null.
		for (int i = 0; i < count; i++) {
			hName = multihomeProps.getProperty("host" + i + ".name");
			path = multihomeProps.getProperty("host" + i + ".servletdir");
			
			if ( host.equalsIgnoreCase(hName) )	{
				return path;
			}
		}
		
		
		if ( host.indexOf(":") != -1)	{
			// The second pass retries without the port, so "myhost:8080" can match an entry named
			// "myhost".
			host = host.substring(0, host.indexOf(":"));
		}
		
		for (int i = 0; i < count; i++) {
			hName = multihomeProps.getProperty("host" + i + ".name");
			path = multihomeProps.getProperty("host" + i + ".servletdir");
			
			if ( host.equalsIgnoreCase(hName) )	{
				return path;
			}
		}
		
		
		return null;
	}
	
	
	
	public String getMimeMapping(String ext)  {
		return mimeProps.getProperty(ext);
	}
	
	
	
	
	
	public String getSessionCookiePath() {
		String p = sessionProps.getProperty("session.cookie.path");
		if (p == null) {
			return "/";
		}
		return p;
	}
	
	
	public boolean getSessionCookieSecure() {
		try {
			// Boolean.valueOf gives true only for "true" in any case. A missing key gives false
			// without throwing.
			return Boolean.valueOf(sessionProps.getProperty("session.cookie.secure")).booleanValue();
		} catch (Exception e) {
			return false;
		}
	}
	
	
	public String getMappingsRule(int index) {
		// A negative index passes this check and makes elementAt throw.
		if (index >= getMappingsCount() ) {
			return null;
		}
		return (String) mappingRulesVector.elementAt(index);
	}
	
	public boolean isProxyMode() {
		String str = clientProps.getProperty("serveractive");
		// Only the exact value "true" enables proxy mode.
		if (str == null || str.equals("false")) {
			return false;
		}
		
		if (str.equals("true")) {
			return true;
		}
		
		return false;
	}
	
	
	
	/**
	 * Reads and loads the properties into HashTables
	 */
	public void loadProperties() {
		// The first five files are required, and each failure is logged. The remaining files are
		// optional and fail silently. In both cases loading continues with the next file.
		try {
			FileInputStream in = new FileInputStream(propertyPath + "/" + jrunPropsFilename);
			jrunProps.load(in);
			in.close();
		} catch (java.io.IOException e) {
			JRun.debugRootLog("Could not load property file: " + propertyPath + "/" + jrunPropsFilename);
		}
		
		
		try {
			FileInputStream in = new FileInputStream(propertyPath + "/" + mimePropsFilename);
			mimeProps.load(in);
			in.close();
		} catch (java.io.IOException e) {
			JRun.debugRootLog("Could not load property file: " + propertyPath + "/" + mimePropsFilename);
		}
		
		try {
			FileInputStream in = new FileInputStream(propertyPath + "/" + mappingRulesPropsFilename);
			mappingRulesProps.load(in);
			in.close();
			mappingRulesVector.removeAllElements();
			
			
			// Keys starting with "synchandler." or "serversync." are dropped from the rule table
			// and are never listed as rules. Every other key becomes a rule name, in enumeration
			// order.
			for (Enumeration e = mappingRulesProps.propertyNames(); e.hasMoreElements();) {
				String eName = (String)e.nextElement();
				
				if ( eName.startsWith("synchandler.") || eName.startsWith("serversync.") ) {
					mappingRulesProps.remove(eName);
				} else {
					mappingRulesVector.addElement(eName);
				}
			}
		} catch (java.io.IOException e) {
			JRun.debugRootLog("Could not load property file: " + propertyPath + "/" + mappingRulesPropsFilename);
		}
			
		try {
			FileInputStream in = new FileInputStream(propertyPath + "/" + servletsPropsFilename);
			servletsProps.load(in);
			in.close();
		} catch (java.io.IOException e) {
			JRun.debugRootLog("Could not load property file: " + propertyPath + "/" + servletsPropsFilename);
		}
		
		try {
			FileInputStream in = new FileInputStream(propertyPath + "/" + sessionPropsFilename);
			sessionProps.load(in);
			in.close();
		} catch (java.io.IOException e) {
			JRun.debugRootLog("Could not load property file: " + propertyPath + "/" + sessionPropsFilename);
		}
		
		//
        //  Optional Properties
        //
		
		try {
			FileInputStream in = new FileInputStream(propertyPath + "/" + multihomePropsFilename);
			multihomeProps.load(in);
			in.close();
		} catch (java.io.IOException e) {
			//  Don't worry about multi-home
		}
		
		
		try {
			FileInputStream in = new FileInputStream(propertyPath + "/" + javaPropsFilename);
			javaProps.load(in);
			in.close();
		} catch (java.io.IOException e) {
			//  Don't worry about java properties
		}
		
		try {
			FileInputStream in = new FileInputStream(propertyPath + "/" + clientPropsFilename);
			clientProps.load(in);
			in.close();
		} catch (java.io.IOException e) {
			//  Don't worry about client properties
		}
		
		try {
			FileInputStream in = new FileInputStream(propertyPath + "/" + jspPropsFilename);
			jspProps.load(in);
			in.close();
		} catch (java.io.IOException e) {
			//  Don't worry about JSP properties
		}
		
		
		try {
			FileInputStream in = new FileInputStream(propertyPath + "/" + pathtransPropsFilename);
			pathtransProps.load(in);
			in.close();
		} catch (java.io.IOException e) {
			//  Don't worry about path translation properties
		}
		
		try {
			FileInputStream in = new FileInputStream(propertyPath + "/" + securityPropsFilename);
			securityProps.load(in);
			in.close();
		} catch (java.io.IOException e) {
			//  Don't worry about security properties
		}
		
		// notify attached observers
		observable.notifyObservers(this);
	}
	
	public long getSessionInvalidationTime() {
		long ret = 1800000;
		String val = sessionProps.getProperty("session.invalidationtime");
		// A blank or unparsable value keeps the default of 1800000.
		if (val == null || val.trim().length() == 0 ) {
			return ret;
		}
		try {
			ret = Long.parseLong(val);
		} catch (NumberFormatException nfe) {
		}
		return ret;
	}
			
    
    public void setLoggingPath(String newPath) {
    	// This change lives only in memory. A later load of a jrun.properties that defines
    	// loggingdir replaces it.
    	jrunProps.put("loggingdir", newPath);

    }
    
	public String getLoggingPath() {
		return getLoggingPath(jrunProps.getProperty("loggingdir"));
	}

	/**
	 * A relative logging directory lies under rootdir.
	 */
	public String getLoggingPath(String path) {
		if (path != null && (path.indexOf(":") != -1 || path.startsWith("/") || path.startsWith("\\")) ) {
			return path;
		} else if (getJRunRootPath() != null) {
			return getJRunRootPath() + "/" + path;
		}
		
		return path;
	}
	
	/**
	 * Return the logging path for a given hostname. 
	 * If supplied with an unmatched host name, an attempt shall be made to harvest 
	 * the default value.
	 * @param host the host name for which to get the logging path.
	 * @return the logging path for a given host
	 */
	public String getMultiLoggingPath(String host) {
		String path;
		String hName;
		
		int count = 0;
		try {
			count = Integer.parseInt(multihomeProps.getProperty("hostcount"));
		} catch (Exception e) {
		
		}
		
		for (int i = 0; i < count; i++) {
			hName = multihomeProps.getProperty("host" + i + ".name");
			path = multihomeProps.getProperty("host" + i + ".loggingdir");
			
			// This works like getMultiServletPath. It tries an exact, case-insensitive match first
			// and then a match with the port removed.
			if ( host.equalsIgnoreCase(hName) )	{
				return path;
			}
		}
		
		if ( host.indexOf(":") != -1)	{
			host = host.substring(0, host.indexOf(":"));
		}
		
		for (int i = 0; i < count; i++) {
			hName = multihomeProps.getProperty("host" + i + ".name");
			path = multihomeProps.getProperty("host" + i + ".loggingdir");
			
			if ( host.equalsIgnoreCase(hName) )	{
				return path;
			}
		}
		
		return null;
	}
		    
	public long getMaxSessions() {
		long ret = 1024;
		String val = sessionProps.getProperty("session.maxresidents");
		// A blank or unparsable value keeps the default of 1024.
		if (val == null || val.trim().length() == 0 ) {
			return ret;
		}
		try {
			ret = Long.parseLong(val);
		} catch (NumberFormatException nfe) {
		}
		return ret;
	}
    
    public Properties getJSPProperties() {
    	// This returns the live table, so a later reload changes what holders of it see.
    	return jspProps;
    }

	public boolean getSessionCookieUse() {
		String cookieActive = sessionProps.getProperty("session.cookie.active");
		// A missing key means cookies are used. Any value other than exactly "true", including
		// "TRUE", turns them off.
		if (cookieActive == null || "true".equals(cookieActive)) {
			return true;
		}
		return false;
	}
	

	public Properties getSecurityProperties() {
		return securityProps;
	}    

	private synchronized void addToCollection(JRunPropertiesI reloadable) {
		propertyCollection.addElement(reloadable);
	}
	
	public String getInitParameters(String servletName) {
		// Returns null when the servlet has no args entry.
		return servletsProps.getProperty("servlet." + servletName + ".args");
	}
	
	public String getPathTransValue(String fromPath) {
		int count = 0;
		try {
			count = Integer.parseInt(pathtransProps.getProperty("pathcount"));
		} catch (Exception e) {
		}
		
		for (int i = 0; i < count; i++) {
			String pFrom = pathtransProps.getProperty("path" + i + ".from");
			String pTo = pathtransProps.getProperty("path" + i + ".to");
			
			// The comparison ignores case, and the first matching index wins.
			if (fromPath.equalsIgnoreCase(pFrom)) {
				return pTo;
			}
		}
	
		return null;
	}
	
	public long getSessionInvalidationInterval() {
		long ret = 10000;
		String val = sessionProps.getProperty("session.invalidationinterval", sessionProps.getProperty("session.inavalidationinterval"));
		if (val == null || val.trim().length() == 0 ) {
			return ret;
		}
		try {
			ret = Long.parseLong(val);
		} catch (NumberFormatException nfe) {
		}
		return ret;
	}
	

	public boolean getSessionPersistence() {
		boolean ret = false; 
		String val = sessionProps.getProperty("session.persistence");
		// Only the exact, case-sensitive value "true" enables persistence.
		if (val != null && val.equals("true")) {
			 ret = true;
		}
		return ret;
	}   	


}
