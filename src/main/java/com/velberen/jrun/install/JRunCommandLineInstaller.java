/*
 * Runs a console install of JRun. The constructor builds an ordered list of prompters, and
 * fetchDataFromUser walks it, asking each one to read an answer through the shared static reader
 * and then check it with validateData. A prompter is asked again until its check passes. Answers
 * are stored in this outer instance's fields, which later prompters and doJRunSetup read, so the
 * order of the list matters. The connector installer added last receives this instance, and main
 * turns "-name value" argument pairs into the starting directory and exits with status 0 or 1.
 */
package com.velberen.jrun.install;

import com.velberen.util.OrderedProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.Vector;

public class JRunCommandLineInstaller implements Prompter {
	
	/**
	 * Prompter objects in the order they are asked; fetchDataFromUser repeats an entry by stepping
	 * its index back by one, so positions must stay stable while it runs.
	 */
	Vector prompters;
	public String jrundir;
	/**
	 * Set by the constructor but overwritten by LicenseKeyPrompter: true for a valid key, false
	 * for an empty answer. The username and password prompters and the pass.properties step of
	 * doJRunSetup all check it.
	 */
	public boolean isPro;
	
	LicenseInfo licenseInfo = null;
	/**
	 * Answers filled in by the inner prompters; each stays null until its prompter has run.
	 */
	String defaultAdminPort = null;
	String adminAdminPort = null;
	String username = null;
	String password = null;
	String serverScheme = null;
	String mappingScheme = null;


	private static final String GENERAL_USAGE_STRING = "usage: java com.velberen.jrun.install."
		+ "JRunCommandLineInstaller <args>\n\nargs:"
		+ "\n\t\t-jrundir\t<JRun root>"
		+ "\n\t\t-ispro\t<true or false> \n"; 

	/**
	 * Always true, so when this object is used as a Prompter it never causes a repeat.
	 */
	public boolean validateData() {
		return true;
	}
	
	/**
	 * Empty input prints the error and fails. Whitespace-only input passes. Null input (end of
	 * input) prints the error and ends the program with status 1, as no answer can follow.
	 */
	public static boolean validateData(String error, String input) {
		if (input == null || input.equals(""))
		{
			System.out.println( error );
			if (input == null)
				System.exit(1);
			return false;
		}
		else
			return true;
	}

	/**
	 * Updates jsm.properties, rules.properties, servlets.properties and, in the pro edition,
	 * pass.properties in that order. A missing or unreadable file stops the run there, leaving the
	 * earlier files already written. The failing path is printed and false is returned.
	 */
	public boolean doJRunSetup()
	{
		String filename;
		OrderedProperties props;
		OrderedProperties servlets;
		OrderedProperties rules;
		
		// License entries are written before the property files; updateJSMLicense ignores errors
		// for each service manager directory, so a failure there does not stop the later steps.
		if (isPro)
		{
			ConnectorInstaller.updateJSMLicense(jrundir, licenseInfo);
		}
		
		//Update the default jsm's jsm.properties file
		filename = jrundir + File.separator + "jsm-default" + File.separator + "properties" + File.separator + "jsm.properties";
		try {
			props = ConnectorInstaller.loadProperties( filename );
			// The value has already passed DefaultAdminPort's integer check.
			props.put("admin.port", defaultAdminPort);
			ConnectorInstaller.saveProperties(filename, props, null);
			
			filename = jrundir + File.separator + "jsm-default" + File.separator + "services"
				+ File.separator + "jse" + File.separator + "properties" + File.separator + "rules.properties";
			rules = ConnectorInstaller.loadProperties( filename );
			rules.put("/jws/", "file");
			rules.put("*.shtml", "ssifilter");
			// The root mapping goes to the file servlet when the JRun Web Server is primary or all
			// requests go to JRun. When ServerSchemePrompter calls this method, mappingScheme has
			// not been asked yet and is still null, which the null check covers.
			if (serverScheme.equals("jws") || (mappingScheme != null && mappingScheme.equals("all"))) {
				rules.put("/", "file");
			}
			ConnectorInstaller.saveProperties(filename, rules, null);
			
			//Update the default jsm's jse service's servlets.properties file
			filename = jrundir + File.separator + "jsm-default" + File.separator + "services"
				+ File.separator + "jse" + File.separator + "properties" + File.separator + "servlets.properties";
			servlets = ConnectorInstaller.loadProperties( filename );
			servlets.put("servlet.file.code", "com.velberen.servlets.file.FileServlet");
			servlets.put("servlet.file.args", "");
			servlets.put("servlet.file.preload", "true");
			servlets.put("servlet.ssifilter.code", "com.velberen.jrun.plugins.ssi.SSIFilter");
			servlets.put("servlet.ssifilter.preload", "true");
			servlets.put("servlet.ssifilter.args", "");
			servlets.put("servlet.urlfilter.code", "com.velberen.jrun.plugins.filters.URLRewriterFilter");
			servlets.put("servlet.urlfilter.args", "");
			servlets.put("servlet.urlfilter.preload", "true");
			
			// Entries under the jrunssi, urlrewriter and ssi names are removed; the rules written
			// above point at the file and ssifilter names instead.
			servlets.remove("servlet.jrunssi.code");
			servlets.remove("servlet.jrunssi.args");
			servlets.remove("servlet.jrunssi.preload");
			servlets.remove("servlet.urlrewriter.code");
			servlets.remove("servlet.urlrewriter.args");
			servlets.remove("servlet.urlrewriter.preload");
			servlets.remove("servlet.ssi.code");
			servlets.remove("servlet.ssi.args");
			servlets.remove("servlet.ssi.preload");
			ConnectorInstaller.saveProperties(filename, servlets, null);
			
			// For example, username "admin" gives the keys "login.admin" (the password) and
			// "login.admin.jsm" (set to "root").
			String userLoginKey = "login." + username;
			String jsmKey = userLoginKey + ".jsm";
			
			//Update the pass.properties file with the username and password
			if (isPro) {
				filename = jrundir + File.separator + "properties" + File.separator + "pass.properties";
				props = ConnectorInstaller.loadProperties( filename );
				props.put(userLoginKey, password);
				props.put(jsmKey, "root");
				ConnectorInstaller.saveProperties(filename, props, null);
			}
			return true;
		} catch (FileNotFoundException fnfExc) {
			System.out.println("Could not find " + filename);
			return false;
		} catch (IOException ioExc) {
			System.out.println("Error updating " + filename);
			return false;
		}
		
	}
	
	
	/**
	 * Returns the collection of Prompter objects that will be responsible for
	 * collecting data from the user.
	 */
	public Vector getPrompters() {
		return prompters;	
	}
	
	/**
	 * Constructor.  If the target JRunDir is null the user is prompted for it.
	 */
	public JRunCommandLineInstaller(String jrundir, boolean isPro) {
		this.jrundir = jrundir;
		this.isPro = isPro;
		
		this.prompters = new Vector();

		// This prompter sets jrundir, which later prompters use to build their paths, so it must
		// come first in the list.
		if (jrundir == null)
			prompters.addElement(new JRunDirPrompter());
		
		prompters.addElement(new MigrationPrompter());
		prompters.addElement(new LicenseKeyPrompter());
		prompters.addElement(new DefaultAdminPort());
		prompters.addElement(new UsernamePrompter());
		prompters.addElement(new PasswordPrompter());
		prompters.addElement(new ServerSchemePrompter());
		prompters.addElement(new RequestSchemePrompter());
		// Added last so that it sees every earlier answer through this instance.
		prompters.addElement(new CommandLineConnectorInstaller(this));
	}

	public static void main(String[] args)
	{
		boolean debug = false;
		Properties props = new Properties();
		if (args.length > 0)
		{
			for (int i = 0; i < args.length; i++) {
				String prop = args[i];
				String value = null;
				if (i+1 < args.length)
				{
					value = args[++i];
				}
				if (value != null) // a last flag without a value is left out
					props.put( prop.substring(1), value ); //Drop the leading "-"				
			}
		}
		
		String jrundir = props.getProperty( "jrundir" );
		if (debug && jrundir == null)
			jrundir = "d:\\program files\\live software\\jse\\2.2";
		else if (jrundir != null)
		{
			try {
				// The canonical path resolves relative input; if that fails, jrundir becomes null
				// and the user is asked for the directory.
				jrundir = (new File(jrundir)).getCanonicalPath();
			} catch (Exception exc) { jrundir = null; }	
		}
		
		try {
			// Passes true as isPro, but LicenseKeyPrompter replaces it with the outcome of the key
			// check.
			JRunCommandLineInstaller instance = new JRunCommandLineInstaller(jrundir, true);
			instance.fetchDataFromUser();
			
		} catch (Exception exc) {
			exc.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}
	
	/**
	 * Loops through the collection of Prompter objects and invokes their
	 * fetchDataFromUser() method.
	 */
	public void fetchDataFromUser() {
		// After i--, the loop's i++ lands on the same index, so that prompter runs again.
		// Exceptions other than IOException escape to main, which prints them and exits with
		// status 1.
		for (int i=0; i< prompters.size(); i++) {
			try {
				Prompter p = (Prompter) prompters.elementAt(i);
				p.fetchDataFromUser();
				if (!p.validateData())
				{
					// Give the same prompt again if the validation fails
					i--;
				}
			} catch (IOException ioExc) {
				System.err.println("An error occurred reading data.");
				i--; //give the same prompt again
			}
		}
	}
	
	/**
	 * Returns the JRun root directory that was entered.
	 */
	public String getJRunDir() {
		return jrundir;
	}
	
	//======================================================================================================================
	//----------------------------------------------- Static Utilities ---------------------------------------------------
	//======================================================================================================================
	
	// One reader for every answer: a new reader per answer would drop what the previous one had
	// read ahead, such as the rest of the answers piped in.
	private static BufferedReader in;

	/**
	 * Gets a user input response following the supplied prompt.
	 * @return The line read, or null at end of input
	 */
	public static String getUserResponse(String prompt) throws IOException {
		// print adds no newline, so flushing makes the prompt visible before readLine blocks.
		System.out.print(prompt);
		System.out.flush();
		if (in == null)
			in = new BufferedReader(new InputStreamReader(System.in));
		return in.readLine();
	}
	
	/**
	 * Prints to standard error and ends the program with status 1.
	 */
	private static void error(String msg) {
		System.err.println(msg);
		System.exit(1);
	}
	
	class JRunDirPrompter implements Prompter {

		String input = null;
		
		public boolean validateData() {
			// The entry is trimmed, backslashes become the platform separator, and one trailing
			// separator is dropped. On Windows, for example, "C:\jrun\" becomes "C:\jrun". A
			// directory counts as a JRun root only if it contains lib/jrun.jar.
			if (JRunCommandLineInstaller.validateData("Error: You must enter the JRun root directory to continue: ", input))
			{
				input.replace('/', File.separatorChar);
				String jrunDir = input.replace('\\', File.separatorChar).trim();
				if (jrunDir.endsWith(File.separator))
					jrunDir = jrunDir.substring(0, jrunDir.length()-1);
					
				// A simple check for a valid JRun dir
				File rootDir = new File(jrunDir);
				if (rootDir.isDirectory() && (new File(jrunDir + File.separator + "lib" + File.separator + "jrun.jar")).exists())
				{
					JRunCommandLineInstaller.this.jrundir = jrunDir;
					return true;
				}
				else
				{
					System.out.println("Error: The directory entered is not a valid JRun root.");
					return false;
				}
			}
			return false;
		}
		
		public void fetchDataFromUser() throws IOException {
			input = getUserResponse("Enter the JRun root directory: ");
		}
		
	}
	
	class MigrationPrompter implements Prompter {
	
		String input = null;
		
		/**
		 * The template copies and property copies run on every validation, including empty input,
		 * before the old directory is checked. An old directory holding
		 * properties/rules.properties is migrated into the jse service of jsm-default. One holding
		 * lib/jrun.jar is migrated as a whole root. Both can match for the same directory.
		 */
		public boolean validateData() {
			boolean isValidMigrationDir = false;
	
			input.replace('/', File.separatorChar);
			String oldJRunDir = input.replace('\\', File.separatorChar).trim();
			if (oldJRunDir.endsWith(File.separator))
				oldJRunDir = oldJRunDir.substring(0, oldJRunDir.length()-1);
			
			//copy the template default properties for jsm-default
			RecurseLister.copyTemplateDefaultProps(JRunCommandLineInstaller.this.jrundir + File.separator + "jsm-default");
			
			try {
			    JSMWizardHelper.modifyPropsFiles( JRunCommandLineInstaller.this.jrundir,
									"jsm-default",
									"lib" + File.separator + "template" );
	 		} catch (Exception exc) { }
	 		
			RecurseLister.copyProps( JRunCommandLineInstaller.this.jrundir + File.separator + "lib" + File.separator + "template" );
	
			File oldPropsDir = new File(oldJRunDir);
			if ((new File(oldJRunDir + File.separator + "properties" + File.separator +
			 "rules.properties")).exists() )
			{
				//old dir holds a jse service's properties
				RecurseLister.migrateDefaultProps( oldJRunDir,
						JRunCommandLineInstaller.this.jrundir + File.separator + "jsm-default" +
						 File.separator + "services" + File.separator + "jse");
			 	isValidMigrationDir = true;
			}
			if ((new File(oldJRunDir + File.separator + "lib" + File.separator + "jrun.jar")).exists() )
			{
				//old dir is a JRun root - so do them all
				RecurseLister.migrateDefaultProps( oldJRunDir, JRunCommandLineInstaller.this.jrundir ) ;
			 	isValidMigrationDir = true;
			}
			
			RecurseLister.copyProps( JRunCommandLineInstaller.this.jrundir );
			
			// Reject a non-empty entry that is not a valid old JRun dir
			if (!input.trim().equals("") && !isValidMigrationDir)
			{
				System.out.println("Invalid JRun directory");
				return false;
			}
			else
				return true;
		}
		
		public void fetchDataFromUser() throws IOException {
			input = getUserResponse("To migrate existing properties enter the older JRun root (e.g: /opt/JRun/2.2): ");
		}
	}
	
	class LicenseKeyPrompter implements Prompter {
		
		String licenseKey;
		
		/**
		 * An invalid key waits for RETURN and returns false, so the key is asked again. An empty
		 * key selects the free edition by clearing isPro, which makes the username and password
		 * prompters skip.
		 */
		public boolean validateData() {
			if (licenseKey != null && !licenseKey.equals("")) {
				LicenseInfo licInfo = new LicenseInfo(licenseKey);
				if (licInfo.isValid()) {
					licenseInfo = licInfo;
					isPro = true;
					return true;
				} else {
					try {
						String userInput = getUserResponse("The license key entered is not valid (RETURN to continue)");
					} catch (IOException ioExc) {}
					licenseInfo = null;
					return false;
				}
			} else {
				isPro = false;
				return true;
			}
		}
		
		public void fetchDataFromUser() throws IOException {
			licenseKey = getUserResponse("Enter Your JRun License Key (hit return for JRun free verion): ");
		}
	}
	
	class DefaultAdminPort implements Prompter {
			
		/**
		 * Integer.parseInt(null) also throws NumberFormatException, so a missing default combined
		 * with an empty answer is asked again.
		 */
		public boolean validateData() {
			try {
				Integer.parseInt(defaultAdminPort);
				return true;
			} catch (NumberFormatException nfe) {
				System.err.println("Error: Invalid Port Number");
				defaultAdminPort = null;
				return false;
			}
		}	
		
		public void fetchDataFromUser() throws IOException {
			String filename = jrundir + File.separator + "jsm-default" + File.separator + "properties" + File.separator + "jsm.properties";
			// getProperty returns null on any read error, which the prompt then shows as the
			// default in brackets.
			String defaultPort = ConnectorInstaller.getProperty(filename, "admin.port");
			String txt = "Enter the Service Manager Admin Port for jsm-default [" + defaultPort + "]: ";
			String inputPort = getUserResponse(txt);
			defaultAdminPort = (inputPort != null && !inputPort.equals("")) ? inputPort : defaultPort;
		}	
	}
	
	
	class UsernamePrompter implements Prompter {
		
		public boolean validateData() {
			if (!isPro)
			{
				return true;
			}
			else
			{
				// In the pro edition an empty or missing answer falls back to "admin".
				if (username == null || username.equals("")) {
					username = "admin";
				}
				return true;		
			}
		}
		
		public void fetchDataFromUser() throws IOException {
			if (!isPro)
			{
				return;
			}
			else
			{
				username = getUserResponse("Enter a root username for Remote JRun Admin [admin]: ");
			}
		}
	}
	
	class PasswordPrompter implements Prompter {
		
		public boolean validateData() {
			if (!isPro)
			{
				return true;
			}
			else
			{
				// An empty password defaults to "admin" without confirmation. Otherwise the
				// password is read a second time, and end of input counts as an empty answer. A
				// mismatch waits for RETURN and returns false, so both the password and its
				// confirmation are asked again.
				if (password == null || password.equals("")) {
					password = "admin";
				} else {
					String verification;
					try {
						verification = getUserResponse("Enter password again to confirm: ");
						if (verification == null) verification = "";
						if (!password.equals(verification)) {
							String userInput = getUserResponse("Error: Passwords did not match" +
								" (Return to continue)");
							return false;
						}
					} catch (IOException ioExc) {
						System.out.println("Error: could not read response.");
						return false;
					}
				}
				return true;	
			}
		}
		
		public void fetchDataFromUser() throws IOException {
			if (!isPro)
			{
				return;
			}
			else
			{
				password = getUserResponse("Enter a root password for Remote JRun Admin [admin]: ");
			}
		}
	}

	class ServerSchemePrompter implements Prompter {
		
		String input = null;
		
		public boolean validateData() {
			if (input != null && !input.equals("")) {
				if (input.equals("1") || input.equals("2")) {
					// "1" selects the JRun Web Server ("jws"), "2" or an empty answer selects an
					// external server ("ext"). With "jws", setup runs here and the program exits
					// with status 0 on success, so the request scheme and connector steps are
					// never reached. If setup fails, the prompter still returns true and the list
					// continues.
					serverScheme = input.equals("1") ? "jws" : "ext";
					if (serverScheme.equals("jws")) {
						if (doJRunSetup()) {
							System.out.println("JRun configuration was successful.");
							try {
								getUserResponse("");
							} catch (IOException ioExc) {}
							System.exit(0);
						}
					}
					return true;
				} else {
					System.out.println("Error: Invalid selection");
					return false;
				}
			} else {
				serverScheme = "ext";
				return true;
			}
		}
		
		public void fetchDataFromUser() throws IOException {
			System.out.println("");
			System.out.println("\t1 - Use JRun Web Server as primary web server.");
			System.out.println("\t2 - Use external web server(s) (Recommended)");
			System.out.println("");
			input = getUserResponse("Select a web server scheme [2]: ");
		}
	}
	
	class RequestSchemePrompter implements Prompter {
		
		String input = null;
		
		public boolean validateData() {
			if (input != null && !input.equals("")) {
				if (input.equals("1") || input.equals("2")) {
					// "1" sends all requests to JRun ("all"); "2" or an empty answer maps only
					// servlet requests ("servlet").
					mappingScheme = input.equals("1") ? "all" : "servlet";
					return true;
				} else {
					System.out.println("Error: Invalid selection");
					return false;
				}
			} else {
				mappingScheme = "servlet";
				return true;
			}
		}
		
		public void fetchDataFromUser() throws IOException {
			System.out.println("");
			System.out.println("\t1 - Send ALL requests to JRun");
			System.out.println("\t2 - Send ONLY mapped servlet requests to JRun (Recommended)");
			System.out.println("");
			input = getUserResponse("Select JRun handling scheme [2]: ");
		}
	}

	/**
	 * Follows the same pattern as DefaultAdminPort, but for jsm-admin's jsm.properties and only in
	 * the pro edition; the port is validated as an integer, and a failed check clears it.
	 */
	class AdminAdminPort implements Prompter {
		
		public boolean validateData() {
			if (!isPro)
			{
				return true;
			}
			else
			{
				try {
					Integer.parseInt(adminAdminPort);
					return true;
				} catch (NumberFormatException nfe) {
					System.err.println("Error: Invalid Port Number");
					adminAdminPort = null;
					return false;
				}
			}
		}
		
		public void fetchDataFromUser() throws IOException {
			if (!isPro)
			{
				return;
			}
			else
			{
				String filename = jrundir + File.separator + "jsm-admin" + File.separator + "properties" + File.separator + "jsm.properties";
				String defaultPort = ConnectorInstaller.getProperty(filename, "admin.port");
				String txt = "Enter the Service Manager Admin Port for jsm-admin [" + defaultPort + "]:";
				String inputPort = getUserResponse(txt);
				adminAdminPort = (inputPort != null && !inputPort.equals("")) ? inputPort : defaultPort;
			}
		}	
	}

}
