/*
 * Installs the ISAPI connector into IIS. It copies the platform's jrun.dll from
 * <jrundir>/connectors/isapi/<platform>/ into the IIS scripts directory and writes a jrun.ini
 * beside it, built from that platform's shipped jrun.ini plus caller overrides. It can then run a
 * helper executable to add a global filter. main turns command-line pairs into properties and
 * calls install, which the setup panel also calls. DEFAULTS is static and shared by every
 * instance, and nothing here clears it between installs. setScriptsDir must be called before
 * install.
 */
package com.velberen.jrun.install.iis;

import com.velberen.jrun.install.ConnectorInstaller;
import com.velberen.jrun.install.InstallationException;
import com.velberen.util.OrderedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Installs a JRun IIS-ISAPI connector on Windows
 *
 */
public class IISConnectorInstaller extends ConnectorInstaller {
	/**
	 * These names are subdirectory names under connectors/isapi and are also the panel's
	 * radio-button labels, so the selected label comes back unchanged as the platform property.
	 */
	public static final String INTEL = "intel-win";
	public static final String ALPHA = "alpha-win";

	private String jrundir = null;
	private String scriptsDir = null;
	private String sourcePath = null;

	private static OrderedProperties DEFAULTS = new OrderedProperties();

	private static final String GENERAL_USAGE_STRING =
		"usage: java com.velberen.jrun.install.iis.IISConnectorInstaller <command>\n\n"
		+ "command:\n"
		+ "\tinstall\t-scriptsdir <path to IIS scripts directory>\n"
		+ "\t\t-jrundir <JRun root>\n"
		+ "\t\t[installargs]\n\n"
		+ "\tinstallargs:\n"
		+ "\t\t-proxyhost\t<ip of proxy host>\n"
		+ "\t\t-proxyport\t<proxy port>\n"
		+ "\t\t-initpoolsize\t<initial socket pool size>\n"
		+ "\t\t-maxpoolsize\t<maximum socket pool size>\n"
		+ "\t\t-timeout\t<number of seconds a proxy connections\n"
		+ "\t\t\twill wait before invalidating>\n"
		+ "\t\t-jsm\t<Name of the jsm containing the specified jse>\n"
		+ "\t\t-jse\t<Name of the JRun Servlet Engine service under \n"
		+ "\t\t\tthe specified jsm the connector will be assigned to>\n"
		+ "\t\t-verbose\t<true or false a more descriptive logging>\n";

	private void loadDefaults(String platform) {
		FileInputStream fs = null;
		// With jrundir "C:\JRun" and platform "intel-win" this is
		// C:\JRun\connectors\isapi\intel-win\jrun.ini. If it cannot be read, the IOException is
		// ignored and DEFAULTS keeps whatever it already held.
		File jrunini = new File(jrundir+sourcePath+platform+File.separator+"jrun.ini");
		try {
			DEFAULTS.load(fs = new FileInputStream(jrunini));
		} catch (IOException e) {}
		if (fs != null)
			try { fs.close(); } catch (IOException e) {}
	}

	
	/**
	 * An override is copied only if DEFAULTS already has a value for its key, so options that the
	 * shipped jrun.ini does not list (jsm, jse, platform, globalfilter included) never reach the
	 * written file.
	 */
	private void overrideDefaults(OrderedProperties overrides) {
		String jsm = overrides.getProperty("jsm", "default");
		String jse = overrides.getProperty("jse", "jse");
	
		//rulespath must be configured explicitly
		DEFAULTS.put("rulespath", jrundir+File.separator+"jsm-"+jsm.trim()+File.separator
			+"services"+File.separator+jse.trim()+File.separator
			+"properties"+File.separator+"rules.properties");

		Enumeration e = overrides.keys();
		while (e.hasMoreElements()) {
			String key = (String)e.nextElement();
			String value = overrides.getProperty(key);

			// rulespath has just been set, so an explicit "rulespath" override still replaces the
			// computed path.
			if (DEFAULTS.getProperty(key) != null)
				DEFAULTS.put(key, value);
		}
	}

	/**
	 * @param jrunRoot - the root jrun directory where module defaults are stored
	 */
	public IISConnectorInstaller(String jrunRoot) {
		jrundir = jrunRoot;
		// The separators at both ends let jrundir+sourcePath+platform form a valid path when
		// jrundir has no trailing separator.
		sourcePath = new StringBuffer()
					.append(File.separator)
					.append("connectors")
					.append(File.separator)
					.append("isapi")
					.append(File.separator).toString();
	}

	/**
	 * Specify the path to the IIS scripts directory.
	 */	
	public void setScriptsDir(String scriptsDir) {
		this.scriptsDir = scriptsDir;
	}

	/**
	 * Arguments are the command followed by "-name value" pairs, for example "install -jrundir
	 * C:\JRun -scriptsdir C:\Inetpub\scripts". install reads platform from the properties, so from
	 * the command line it comes only from a -platform pair.
	 */
	public static void main(String[] args) throws IllegalArgumentException {
		String major = null;
		String minor = null;

		OrderedProperties props = new OrderedProperties();
		try {
			if (args.length > 0) {
				major = args[0];
				
				for (int i = 1; i < args.length; i++) {
					minor = args[i];
					// Each option consumes the next argument as its value, so i advances by two
					// per pair.
					String value = (i+1 <= args.length) ? args[++i] : null;
					// substring(1) strips the leading '-' so "-proxyhost" is stored as
					// "proxyhost".
					props.put(minor.substring(1), value);
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			error("Error: wrong number of arguments");
		}

		// error exits with status 1, so no later line runs after it; any command other than
		// install falls through to exit 0.
		if (major == null)
			error(GENERAL_USAGE_STRING);

		//switch between various modes (major)
		if (major.equals("install")) {
			if (!props.containsKey("jrundir"))
				error("Required parameter 'jrundir' for 'install' command.");
			if (!props.containsKey("scriptsdir"))
				error("Required parameter 'scriptsdir' was not specified for 'install' command.");

			String jrundir = props.getProperty("jrundir");
			// jrundir and scriptsdir are removed so they are not also applied as jrun.ini
			// overrides.
			props.remove("jrundir");

			String scriptsdir = props.getProperty("scriptsdir");
			props.remove("scriptsdir");
			try {
				IISConnectorInstaller installer = new IISConnectorInstaller(jrundir);
				installer.setScriptsDir(scriptsdir);
				installer.install(props);
			} catch (InstallationException e) {
				error(e.getMessage());
			}

			System.out.println("IIS connector configuration was a success.");
		}
		System.exit(0);
	}

	public String[] listInstalledServers() {
		return null;
	}

	/**
	  * @param props must have the platform property; jsm and jse default to
	  * "default" and "jse".
	  * All other properties are optional and will default to whatever is set in
	  * JRun's ini file. 
	  */
	public boolean install(OrderedProperties props) throws InstallationException {
		// Order matters: defaults are loaded before overrideDefaults merges into them, and the dll
		// is copied before jrun.ini is written.
		loadDefaults(props.getProperty("platform"));

		File source = new File(jrundir+sourcePath+props.getProperty("platform")+File.separator+"jrun.dll");
		File dllDest = new File(scriptsDir+File.separator+"jrun.dll");
		File iniDest = new File(scriptsDir+File.separator+"jrun.ini");

		// FileCopyException is an IOException, so its catch must precede the IOException one; that
		// keeps its specific message in the InstallationException.
		try {
			copyFile(source, dllDest);
			overrideDefaults(props);
			FileOutputStream fos = null;
			DEFAULTS.save(fos = new FileOutputStream(iniDest), "");
			try { fos.close(); } catch (IOException e){}
		} catch (FileCopyException e) {
			throw new InstallationException(e.getMessage());
		} catch (IOException e) {
			throw new InstallationException("Error copying files to destination.");
		}

		// Any value other than exactly "true" skips the filter step; the panel sends ""+boolean,
		// which gives "true" or "false".
		boolean addGlobalFilter = props.getProperty("globalfilter", "true").equals("true");

		if (addGlobalFilter) {
			String osname = System.getProperties().getProperty("os.name").toLowerCase();
			Runtime runtime = Runtime.getRuntime();

			Process proc = null;
			try {
				StringBuffer command = new StringBuffer();
				command.append(jrundir);
				command.append(sourcePath);
				command.append(props.getProperty("platform"));
				command.append(File.separator);
				// Windows 95/98 gets regset.exe and other systems get metaset.exe. Both receive
				// the path of the copied jrun.dll as their one argument, spaces and all.
				if (osname.indexOf("95") >= 0 || osname.indexOf("98") >= 0)
					command.append("regset.exe");
				else
					command.append("metaset.exe");
	
				proc = runtime.exec(new String[] {command.toString(), scriptsDir + File.separator + "jrun.dll"});
	
				try {
					// A nonzero exit code or an interrupt becomes an IOException and then "Could
					// not set global filter"; the copied files stay in place.
					if (proc.waitFor() != 0)
						throw new IOException();
				} catch (InterruptedException e) {
					throw new IOException();
				}
			} catch (IOException e) {
				throw new InstallationException("Could not set global filter");
			}
		}
		return true;
	}

	private static void error(String msg) {
		System.err.println(msg);
		System.exit(1);
	}

	static class FileCopyException extends IOException {
		public FileCopyException(String msg) {
			super(msg);
		}
	}

	/**
	 * The destination's parent must be writable. The copy runs in 1 KB chunks, and any read or
	 * write failure closes both streams and is reported with a generic message.
	 */
	public void copyFile(File source, File dest) throws FileCopyException {
		long before = 0;
		if (dest.exists())
			dest.lastModified();

		File destDir = new File(dest.getParent());
		if (!destDir.canWrite())
			throw new FileCopyException("Cannot write to directory "+destDir.getPath());

		FileInputStream in = null;
		FileOutputStream out = null;
		try {
			in = new FileInputStream(source);
			out = new FileOutputStream(dest);
			byte[] buf = new byte[1024];
			while (true) {
				int read = in.read(buf);
				if (read == -1)
					break;
				out.write(buf, 0, read);
			}
			if (in != null)
				try { in.close(); } catch (IOException e) {}
			if (out != null)
				try { out.close(); } catch (IOException e) {}
		} catch (IOException ioe) {
			if (in != null)
				try { in.close(); } catch (IOException e) {}
			if (out != null)
				try { out.close(); } catch (IOException e) {}
			throw new FileCopyException("Error copying file to destination.");
		}


		long after = 0;
		// If dest does not exist after the copy, after stays 0, equals before, and the copy is
		// reported as failed.
		if (dest.exists())
			after =  dest.lastModified();

		if (after == before)
			throw new FileCopyException("Error copying file to destination.");
	}
}
