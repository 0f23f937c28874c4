/*
 * Reads and rewrites the WSAPI connector's jrun.ini under a JRun root, either from the command
 * line through main or from a caller that constructs an instance and calls install. The
 * constructor loads the file into the static DEFAULTS, and install overwrites the keys found there
 * with the supplied values and saves the result back. DEFAULTS is shared, so install writes the
 * values loaded by the most recently constructed installer.
 */
package com.velberen.jrun.install.wsapi;

import com.velberen.jrun.install.ConnectorInstaller;
import com.velberen.jrun.install.InstallationException;
import com.velberen.util.OrderedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * WSAPIConnectorInstaller interface for configuring the WSAPI connector.
 */
public class WSAPIConnectorInstaller extends ConnectorInstaller {
	private String jrundir = null;
	/**
	 * With a root of /opt/jrun and a '/' separator, the ini path becomes
	 * /opt/jrun/connectors/wsapi/jrun.ini.
	 */
	private static String sourcePath =
	File.separator + "connectors" + File.separator + "wsapi" + File.separator;
	private static OrderedProperties DEFAULTS = null;

	private static final String GENERAL_USAGE_STRING =
		"usage: java com.velberen.jrun.install.iis.WSAPIConnectorInstaller <command>\n\n" +
		"command:\n" +
		"\t\t-jrundir <JRun root>\n" +
		"\t\t[installargs]\n\n" +
		"\tinstallargs:\n" +
		"\t\t-proxyhost\t<ip of proxy host>\n" +
		"\t\t-proxyport\t<proxy port>\n" +
		"\t\t-initpoolsize\t<initial socket pool size>\n" +
		"\t\t-maxpoolsize\t<maximum socket pool size>\n" +
		"\t\t-timeout\t<number of seconds a proxy connections will wait before invalidating>\n" +
		"\t\t-verbose\t<true or false a more descriptive logging>\n";

	/**
	 * Returns null when jrun.ini is absent. A read error is swallowed, and whatever was loaded
	 * before it is returned.
	 */
	public static OrderedProperties loadDefaults(String jrundir) {
		OrderedProperties defaults = new OrderedProperties();
		FileInputStream in = null;
		File iniFile = new File(jrundir + sourcePath + "jrun.ini");

		if (iniFile != null && iniFile.exists()) {
			try {
				in = new FileInputStream(iniFile);
				defaults.load(in);
			} catch (IOException x) {}

			try {
				in.close();
			} catch (IOException x) {}

			return defaults;
		}
		return null;
	}

	/**
	 * Loads the jrun.ini file as default arguments for the
	 * wsapi.config process.
	 */
	private void loadDefaults()	{
		DEFAULTS = loadDefaults(jrundir);
	}

	/**
	 * Overrides the loaded default parameters.
	 */
	private static void overrideDefaults(OrderedProperties params) {
		Enumeration en = params.keys();
		String name;
		String value;

		while(en.hasMoreElements()) {
			name = (String)en.nextElement();
			value = params.getProperty(name);

			// Only keys that jrun.ini already defines are replaced, so an argument with no
			// matching key is silently dropped.
			if (DEFAULTS.getProperty(name) != null) {
				DEFAULTS.put(name, value);
			}
		}
	}

	/**
	 * Creates a WSAPI installer
	 * @param jrundir the JRun install location
	 */
	public
	WSAPIConnectorInstaller(String jrundir) {
		this.jrundir = jrundir;
		loadDefaults();
	}

	public static void main(String[] args) throws IllegalArgumentException {
		int x;
		String command = null;
		String argValue;
		OrderedProperties params = new OrderedProperties();

		try {
			if (args.length > 0) {
				command = args[0];

				for ( x = 1; x < args.length; x++ ) {
					argValue = null;

					// Inside the loop this test always holds, so each option takes the next
					// argument as its value. An option given last with no value makes args[x] run
					// past the end, which lands in the catch below.
					if ((x + 1) <= args.length) {
						x++;
						argValue = args[x];
					}
					// The leading dash is stripped, so "-proxyport 8000" becomes proxyport=8000.
					params.put(args[x - 1].substring(1), argValue);
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			error("Error: wrong number of arguments");
		}

		// error exits the JVM, so command is non-null below; commands other than install do
		// nothing.
		if (command == null) {
			error(GENERAL_USAGE_STRING);
		}

		if (command.equals("install")) {
			if (!params.containsKey("jrundir")) {
				error("Required parameter 'jrundir' for 'install' command.");
			}
			String jrundir = params.getProperty("jrundir");
			params.remove("jrundir");

			try {
				new WSAPIConnectorInstaller(jrundir).install(params);
			} catch (InstallationException e) {
				error(e.getMessage());
			}

			System.out.println("WSAPI connector configuration was a success.");
		}
	}

	public String[] listInstalledServers() {
		return null;
	}

	public boolean install(OrderedProperties argList) throws InstallationException {
		File iniFile = new File(jrundir + sourcePath + "jrun.ini");
		FileOutputStream out = null;

		// A null here means no jrun.ini was found when the last installer was constructed.
		if (DEFAULTS == null)
			throw new InstallationException("Could not find " + iniFile.getPath());
		try	{
			overrideDefaults(argList);
			// Every entry is written back with an empty header comment, replacing the file.
			DEFAULTS.save(out = new FileOutputStream(iniFile), "");

			try	{
				out.close();
			} catch (IOException x) {}
		}
		catch (IOException x)	{
			throw new InstallationException(x.getMessage());
		}

		return true;
	}

	/**
	 * Prints to stderr and exits with status 1, so no caller code runs afterwards.
	 */
	private static void error(String info) {
		System.err.println(info);
		System.exit(1);
	}
}
