/*
 * Rewrites an Apache httpd.conf so that it loads and configures the JRun connector module, either
 * from the command line through main or from a caller that sets fields first. A caller builds an
 * instance with the JRun root, sets the config file, the rules path and optionally the DSO flag
 * and version, then calls install, which runs updateHttpd. updateHttpd looks for the module file
 * for the detected platform and reads httpd.conf into memory, dropping earlier JRun lines as it
 * goes. It then appends a fresh JRun block and writes the whole file back, so installing twice
 * leaves a single JRun block.
 */
package com.velberen.jrun.install.apache;

import com.velberen.jrun.install.ConnectorInstaller;
import com.velberen.jrun.install.InstallationException;
import com.velberen.util.OrderedProperties;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

public class ApacheConnectorInstaller extends ConnectorInstaller {
	
	/**
	 * Holds the values for the four JRunConfig settings that updateHttpd writes (verbose,
	 * proxyhost, proxyport, timeout); main and the panel build each argument set on it.
	 */
	public static final OrderedProperties DEFAULTS = new OrderedProperties();
	
	static {

		DEFAULTS.put("proxyhost", "127.0.0.1");
		DEFAULTS.put("proxyport", "8081");
		DEFAULTS.put("timeout", "300");
		DEFAULTS.put("verbose", "false");

	}
	
	public static final String UNIX = "Unix";
	
	public static final String WIN = "Win";
	
	// An empty version, the one used when none is set, means the 1.3.1 - 1.3.3 module.
	private String version = "";

	private static final String GENERAL_USAGE_STRING =
		"usage: java com.velberen.jrun.install.apache.ApacheConnectorInstaller <command>\n\n"
		+ "command:\n"
		+ "\tinstall\t-configdir <path to conf directory>\n"
		+ "\t\t-jrundir <JRun root>\n"
		+ "\t\t[installargs]\n"
		+ "\n"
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

	
	/**
	 * Maps os.name and os.arch values to directory-name fragments used under connectors/apache;
	 * filled from platform_trans by the no-argument constructor.
	 */
	private Hashtable name_trans = new Hashtable();
	
	/**
	 * Pairs of system property value and directory fragment, with arch and OS names sharing one
	 * table.
	 */
	private static String[][] platform_trans = {
		{"Linux", "linux"},
		{"Digital UNIX", "osf1"},
		{"HP-UX", "hpux"},
		{"PA-RISC", "pa_risc"},
		{"x86","intel"},
		{"Solaris", "solaris"},
		{"sparc", "sparc"},
		{"alpha", "alpha"}
	};
	
	// private instance variables
	private File configfile = null;
	private String jrundir = null;

	private String rulesPath = null;
	
	/**
	 * Module file extension chosen by the path separator: .so where it is '/', .dll otherwise.
	 */
	private String libExt;
	
	/**
	 * When false, updateHttpd writes LoadModule commented out with a placeholder path; main never
	 * sets it, so command-line installs get the commented form.
	 */
	private boolean useDSO = false;
	private boolean is134 = false;
	
	public ApacheConnectorInstaller() {
		for (int i=0; i < platform_trans.length; i++) {
			name_trans.put(platform_trans[i][0], platform_trans[i][1]);
		}
	}
	
	/**
	 * Rejects a JRun root that is not an existing directory before storing it, since every module
	 * and rules path is built under it.
	 */
	public ApacheConnectorInstaller(String jrundir)
		throws InstallationException {
		
		this();
			
		File rootDir = new File(jrundir);
			
		if (!rootDir.isDirectory()) {
			throw new InstallationException("Error: The specified 'jrundir' "
				+ jrundir + " is not valid. ");
		}
			
		this.jrundir = jrundir;
		
		if (File.separatorChar == '/') {
			libExt = ".so";
		} else {
			libExt = ".dll";
		}
			
	}
	
	/**
	 * The new content is built in a Vector and the file is opened for writing only after reading
	 * finished, so a read error leaves the original untouched. httpd.conf is located in the parent
	 * directory of configfile.
	 */
	private void updateHttpd(OrderedProperties args)
	 throws InstallationException {
	 	 				 	
	 	// look for Apache config file, test to see if it exists
	 	File conffile = new File(configfile.getParent() + File.separator + "httpd.conf" );
	 	 	 	
		if (configfile == null || !configfile.exists()) {
			throw new InstallationException("The configuration file is not accessible.");
		}
				
	 	String platform = args.getProperty("platform");
		// Platform is arch then OS through name_trans, e.g. os.arch sparc and os.name Solaris give
		// sparc-solaris; on Windows it is fixed as intel-win just below.
		platform = (String)name_trans.get(System.getProperty("os.arch")) + "-" +
			(String)name_trans.get(System.getProperty("os.name"));
		
		if (File.separatorChar == '\\') {
			platform = "intel-win";
		}
		
 		// checking if mod_jrun is in the proper place
		File moduleFile = null;
		
		// Unix module file names carry no version (mod_jrun.so); there the version goes into the
		// module name on the LoadModule line instead.
		if (File.separatorChar == '/') {
			moduleFile = new File(jrundir + File.separator
				+ "connectors" + File.separator + "apache"
				+ File.separator + platform + File.separator
				+ "mod_jrun" + libExt);
		
			// A missing module sets moduleFile to null, here and in the Windows branch, so the
			// LoadModule line written later comes out commented even when useDSO is true.
			if (!moduleFile.exists()) {
				moduleFile = null;
			}
		} else {
			// This assignment stays on the object, so a later call sees 132 rather than empty. On
			// Windows the version is part of the file name, e.g. 134 gives mod_jrun134.dll.
			if ("".equals(version)) {
				version = "132"; // an empty version selects the 1.3.1 - 1.3.3 module
			}
			
			moduleFile = new File(jrundir + File.separator
				+ "connectors" + File.separator + "apache"
				+ File.separator + platform + File.separator
				+ "mod_jrun" + version + libExt);

			if (!moduleFile.exists()) {
				moduleFile = null;
			}
		}
		
		BufferedReader br = null;
		String line;
		Vector lines = new Vector();
		
		// read through the file, copy it over
		// removes any previous config info
		try {			
			br = new BufferedReader(new FileReader(conffile));

			while ((line = br.readLine()) != null) {

				// Drops every line mentioning JRunConfig, the jrun LoadModule or a '# JRun'
				// comment, which covers each line this method writes outside the IfModule block.
				if ((line.indexOf("JRunConfig") >= 0) 
				|| (line.indexOf("LoadModule jrun_module") >= 0)
				|| (line.indexOf("# JRun") >= 0)) {
					continue;
				}
				
				// remove IfModule blocks
				if (line.startsWith("<IfModule mod_jrun.c>")) {
					// Skips through the closing </IfModule> line inclusive, since the continue
					// below discards it too; at end of file line becomes null and the outer
					// readLine returns null again, ending the loop.
					while (line != null && line.indexOf("</IfModule>") < 0) {
						line = br.readLine();
					}
					continue;
				}

				lines.addElement(line);
			}
			try { br.close(); } catch (IOException e) {} // ignore
		}
		catch (IOException e) {
			if (br != null) {
				try { br.close(); } catch (IOException e2) {} // ignore
			}
			throw new InstallationException("Error reading httpd.conf file.");
		}
		
		
		lines.addElement("# JRun Settings");

		
		if (moduleFile != null && useDSO) {
			lines.addElement("# JRun - Comment out this line to disable DSO (ie you compiled module into your server.");

			if (File.separatorChar == '/') {
				// Unix example: version 134, root /opt/jrun and platform intel-linux give
				// LoadModule jrun_module134 /opt/jrun/connectors/apache/intel-linux/mod_jrun.so.
				lines.addElement("LoadModule jrun_module" + version
					+ " " + moduleFile.getAbsolutePath() );
			} else {
				lines.addElement("LoadModule jrun_module "
					+ moduleFile.getAbsolutePath() );				
				
			}
		}
		else {

			lines.addElement("# JRun - For DSO support uncomment this line and specify path to mod_jrun.so library.");
			if (File.separatorChar == '/') {
				lines.addElement("# LoadModule jrun_module" + version
					+ " /path/to/mod_jrun" +
					libExt);
			} else {

				lines.addElement("# LoadModule jrun_module /path/to/mod_jrun"
					+ libExt);
			}
		}
		
		// add JRun settings
		lines.addElement("<IfModule mod_jrun.c>");
		lines.addElement("JRunConfig Verbose " + args.getProperty("verbose"));
		lines.addElement("JRunConfig ProxyHost " + args.getProperty("proxyhost"));
		lines.addElement("JRunConfig ProxyPort " + args.getProperty("proxyport"));
		lines.addElement("JRunConfig Timeout " + args.getProperty("timeout"));
		lines.addElement("JRunConfig Mappings \"" + rulesPath + "\"");
		lines.addElement("</IfModule>");
	
		// write over the existing config file
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new BufferedWriter(new FileWriter(conffile)));
			for (int i = 0; i < lines.size(); i++) {
				pw.println((String)lines.elementAt(i));
			}
			pw.flush();
			pw.close();
			// PrintWriter keeps a failed write to itself; a full disk would otherwise pass.
			if (pw.checkError())
				throw new IOException();
			return;		

		} catch (IOException e) {
			if (pw != null) {
				pw.close();
			}
			throw new InstallationException("Error writing to httpd.conf file.");
		}
		
	}
	
	public void setVersion(String version) {
		this.version = version;
	}
	
	
	public static void main(String[] args) throws IllegalArgumentException {
		
		String cmd = null;
		OrderedProperties param = new OrderedProperties(DEFAULTS);
		
		try {
			if (args.length > 0) {
				for (int i = 0; i < args.length; i++) {
					if (i == 0) {
						cmd = args[0];
						continue;
					}
					
					String option = args[i];
					String value;
					
					// Since i is below args.length this holds for every option, so a trailing
					// option with no value makes args[++i] throw ArrayIndexOutOfBoundsException,
					// reported below as a wrong argument count.
					if (i + 1 <= args.length) {
						value = args[++i];					
					} else {
						value = null;
					}
					
					// Strips the leading character, normally '-', e.g. -proxyport 8082 stores
					// proxyport=8082.
					param.put(option.substring(1), value);
				}
			}
		} catch (java.lang.ArrayIndexOutOfBoundsException e) {
			error("Error: wrong number of arguments");
		}
		
		if (cmd == null) {
			error(GENERAL_USAGE_STRING);
		}
		
		if (cmd.equals("install")) {
			
			if (!param.containsKey("jrundir")) {
				error("Required parameter 'jrundir' for 'install' command.");
			}
			
			if (!param.containsKey("configdir")) {
				error("Required parameter 'configdir' was not specified "
					+ "for 'install' command.");
			}
				
			String jrunDir = param.getProperty("jrundir");
			String configDir = param.getProperty("configdir");
			
			// With these defaults and root /opt/jrun the rules path becomes
			// /opt/jrun/jsm-default/services/jse/properties/rules.properties.
			String jsm = param.getProperty("jsm", "default");
			String jse = param.getProperty("jse", "jse");

			try {
					String configFileName = 
						configDir + File.separator + "httpd.conf";

					ApacheConnectorInstaller installer = new ApacheConnectorInstaller(jrunDir);

					if (!(new File(configFileName)).exists()) {
						error("Error: httpd.conf file does not exist.");
					}
					
					installer.setConfigFile(new File(configFileName));
					
					installer.setRulesPath(jrunDir + File.separator
						+ "jsm-" + jsm + File.separator
						+ "services" + File.separator + jse
						+ File.separator + "properties" + File.separator
						+ "rules.properties");
						
					installer.install(param);							
						
			} catch (InstallationException e) {
				error(e.getMessage());
			}
		
			System.out.println("Apache connector configuration was a success.");
			
		}
		
		System.exit(0);
	}
	
	public String[] listInstalledServers() {
		return null;
	}
	
	/**
	 * Returns true whenever it returns; failures arrive as InstallationException from updateHttpd.
	 */
	public boolean install(OrderedProperties args)
		throws InstallationException {
		updateHttpd(args);
		return true;
	
	}
	
	public void setDSO(boolean useDSO) {
		this.useDSO = useDSO;	
	}
	
	public void setRulesPath(String path) {
		rulesPath = path;
	}
	
	/**
	 * Ends the JVM with status 1, so no caller continues past it.
	 */
	private static void error(String msg) {
		System.err.println(msg);
		System.exit(1);
	}
	
    class FileCopyException extends IOException {
		public FileCopyException(String msg) {super(msg);}
	}
	
	/**
	 * Checks that the destination directory is writable before opening anything, then copies in
	 * 1024-byte chunks; any IOException closes both streams and becomes a FileCopyException with a
	 * generic message.
	 */
	public void copyFile(File src, File dest) throws FileCopyException {
		FileInputStream is = null;
		FileOutputStream os = null;
	
		File destDir = new File(dest.getParent());
		if (!destDir.canWrite()) {
			throw new FileCopyException("Cannot write to directory " + destDir.getPath());
		}
	
		try {
			is = new FileInputStream(src);
			os = new FileOutputStream(dest);
			int bytes;
	
			byte[] buf = new byte[1024];
			while ((bytes = is.read(buf)) != -1) {
				os.write(buf, 0, bytes);
			}
	
			if (is != null) {
				try { is.close(); } catch (IOException e) {} // ignore
			}
			if (os != null) {
				try { os.close(); } catch (IOException e) {} // ignore
			}
		} catch (IOException e) {
			if (is != null) {
				try { is.close(); } catch (IOException e2) {} // ignore
			}
			if (os != null) {
				try { os.close(); } catch (IOException e2) {} // ignore
			}
			throw new FileCopyException("Error copying files to destination."); 
		}
	
	}
	
	public void setConfigFile(File file) {
		configfile = file;
	}
	
}
