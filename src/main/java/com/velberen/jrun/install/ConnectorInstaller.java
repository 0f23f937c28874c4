package com.velberen.jrun.install;

import com.velberen.util.OrderedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Enumeration;

/**
 * Abstract class specifying behavior required for a connector installation program to implement.
 */

public abstract class ConnectorInstaller {
	
	public abstract boolean install(OrderedProperties props) throws InstallationException;
	
	/**
	 * Looks for the given number of ports looking for an open Socket.
	 * @param startingPort The first port to look for
	 * @param count The number of successive ports to look for
	 * @return An available port number in the range, or -1 if no suitable port was found.
	 */
	public static int findOpenPort(int startingPort, int count) {
		// Ports from startingPort to startingPort+count-1 are tried in turn. A count of zero or
		// less returns -1 at once. Any failure to bind moves on to the next port.
		for (int i = startingPort; i < startingPort + count; i++)
			try {
				// Binding and closing a ServerSocket only shows the port was free at that moment.
				// Another process may take it before the caller uses it.
				new ServerSocket( i ).close();
				return i;
			} catch (Exception e) { }
		return -1;
	}
	
	public static void updateJSMLicense(String targetDir, LicenseInfo licenseInfo) {
		// Only the subdirectories that JSMDirFilter accepts are visited. Each one gets the license
		// entry in its own properties/license.properties.
		String[] jsms = new File(targetDir).list(new JSMDirFilter());
		for (int i = 0; i < jsms.length; i++) {
			// A failure for one directory is ignored, so the remaining directories are still
			// updated.
			try {
				String licenseFile = targetDir + File.separator + jsms[i] + File.separator + "properties" + File.separator + "license.properties";
				OrderedProperties licenseProps = loadProperties(licenseFile);
				licenseProps.put(licenseInfo.getName(), licenseInfo.getKey());
				saveProperties(licenseFile, licenseProps, null);
			} catch (Exception exc) { }
		}
	}
	
	public static int findOpenPort(String defaultPort) {
		// A non-numeric string throws NumberFormatException. For example, "8000" probes ports 8000
		// through 8004.
		return findOpenPort(Integer.parseInt(defaultPort));
	}
	
	/**
	 * Looks for an open port among the 5 ports starting at the given port.
	 */
	public static int findOpenPort(int defaultPort) {
		// For example, 8000 probes ports 8000, 8001, 8002, 8003 and 8004.
		return findOpenPort(defaultPort, 5);
	}
	
	/**
	 * Any load failure, including a missing file, yields null, the same as an absent key.
	 */
	public static String getProperty(String filename, String property) {
		try {
			return loadProperties(filename).getProperty(property);
		} catch (Exception exc) {
			return null;
		}
	}
	
	public static OrderedProperties loadProperties(String path) throws FileNotFoundException, IOException {
		return loadProperties(new File(path));
	}
	
	/**
	 * Returns a Properties object reading from  a properties file.
	 */
	public static OrderedProperties loadProperties(File propFile) throws FileNotFoundException, IOException {
		FileInputStream fis = new FileInputStream( propFile );
		OrderedProperties props = new OrderedProperties();
		try {
			props.load( fis );
		} finally {
			try { fis.close(); } catch (Exception exc) {}
		}
		return props;
	}
	
	public static LicenseInfo getJSMLicense(String targetDir) {
		String licenseFile = targetDir + File.separator + "jsm-default" + File.separator + "properties" + File.separator + "license.properties";
		try {
			OrderedProperties props = loadProperties(licenseFile);
			// The first name beginning with "jsm." is returned, with its value as the key. Null is
			// returned if there is no such name or the file cannot be read.
			Enumeration keys = props.propertyNames();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				if (key.startsWith("jsm.")) {
					return new LicenseInfo(key, props.getProperty(key));
				}
			}
		} catch (Exception exc) {}
		return null;
	}
	
	public static void saveProperties(File filename, OrderedProperties props, String comment) throws FileNotFoundException, IOException {
		//Copy every property with a non-blank key into a fresh OrderedProperties before saving
		OrderedProperties opCopy = new OrderedProperties();
		Enumeration en = props.propertyNames();
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			// Keys that are empty or only whitespace are dropped, so they never reach the saved
			// file.
			if (!key.trim().equals(""))
				opCopy.put(key, props.getProperty(key));
		}
		// The target file is overwritten in full with the filtered copy.
		FileOutputStream fos = new FileOutputStream( filename );
		opCopy.save( fos, comment );
		try { fos.close(); } catch (Exception exc) {}
	}
	
	public static void saveProperties(String filename, OrderedProperties props, String comment) throws FileNotFoundException, IOException {
		saveProperties(new File(filename), props, comment);
	}
	
	public static OrderedProperties loadJRunProperties(String path) throws FileNotFoundException, IOException {
		return loadJRunProperties(new File(path));
	}
	
	/**
	 * Returns a Properties object reading from a JRun properties file.
	 */
	public static OrderedProperties loadJRunProperties(File propFile) throws FileNotFoundException, IOException {
		return loadProperties(propFile);
	}
	
	/**
	 * Returns a list of installed servers.
	 */
	public abstract String[] listInstalledServers();
	
}
