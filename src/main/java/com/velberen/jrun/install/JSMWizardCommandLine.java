/*
 * Runs a console wizard that asks for a JRun root directory, a new JSM name and three port
 * numbers, then copies a template directory and sets those ports. The constructor queues inner
 * prompters in a fixed order, and fetchDataFromUser runs each one, asking again until its
 * validateData accepts the answer. Prompters share the outer fields: earlier ones fill jrundir,
 * jsm_dest and the ports, and SavePrompter reads all of them. So the order in which prompters are
 * added must stay as it is.
 */
package com.velberen.jrun.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class JSMWizardCommandLine implements Prompter
{
	/**
	 * Holds the prompters in the order they are asked; the loop in fetchDataFromUser walks it by
	 * index.
	 */
	Vector prompters;
	/**
	 * Starts as the command-line argument or ""; JSMDirPrompter replaces it with the checked path,
	 * or with "" when the check fails.
	 */
	public String jrundir;
	public String jsm_src = "lib" + File.separator + "template";
	/**
	 * Set by NewJSMPrompter; it is a directory name under jrundir, not a full path.
	 */
	public String jsm_dest;
	public String adminport, proxyport, webport;

    /**
     * Always accepts, so the wizard object itself never asks for a retry.
     */
    public boolean validateData(){
    	return true;
	}

	/**
	 * As JRunCommandLineInstaller.validateData: prints errorMsg and returns false for empty input,
	 * and ends the program with status 1 on null input (end of input).
	 */
	public static boolean validateData(String errorMsg, String input){
		return JRunCommandLineInstaller.validateData(errorMsg, input);
	}

	public JSMWizardCommandLine(String jdir){
		prompters = new Vector();

		jrundir = jdir;
		prompters.addElement( new WelcomePrompter());
		prompters.addElement( new JSMDirPrompter() );
		prompters.addElement( new NewJSMPrompter());
 		prompters.addElement( new AdminPortPrompter() );
 		prompters.addElement( new ProxyPortPrompter() );
 		prompters.addElement( new WebPortPrompter() );
 		prompters.addElement( new SavePrompter() );
	}

	public static void main( String[] args )
	{
		String rootdir = "";

		// Hidden feature...user can supply JRun root directory at the command line.
		if (args.length > 1){
			System.out.println("Usage: java com.velberen.jrun.install.JSMWizardCommandLine [JRun root directory]");
			System.exit(0);
		}
		if (args.length != 0)
			rootdir = args[0];

		try {
			JSMWizardCommandLine jwcl = new JSMWizardCommandLine(rootdir);
			jwcl.fetchDataFromUser();
		} catch (Exception e) {
			System.exit(1);
		}

		System.exit( 0 );
	}

	public void fetchDataFromUser(){

		// Both retry paths use i-- to cancel the loop's i++, so the same prompter runs again. The
		// loop only moves on once the answer is accepted.
		for (int i=0; i < prompters.size(); i++){
			try {
				Prompter currPrompter = (Prompter) prompters.elementAt( i );
				currPrompter.fetchDataFromUser();
				if (! currPrompter.validateData()){
					i--;
				}
			}
			catch ( java.io.IOException ioe ){
				System.err.println( "An error occurred reading data." );
				i--;
			}
		}
	}

	// Get user response
	public static String getUserResponse( String question ) throws IOException {
		System.out.print( question );
		BufferedReader dataIn  =
		new BufferedReader( new InputStreamReader( System.in ) );
		return  dataIn.readLine();
	}

	class WelcomePrompter implements Prompter {
		String input;

		public boolean validateData(){
			return true;
		}
		WelcomePrompter(){
			input = null;
		}

		public void fetchDataFromUser() throws IOException{
			input = JRunCommandLineInstaller.getUserResponse( "JSM Wizard for JRun 2.3.\n\nThis wizard allows you to create a new JSM directory and configure network port\nnumbers for you. Press any key to continue.\n" );
		}
	}
	class JSMDirPrompter implements Prompter {
		String input;

		JSMDirPrompter(){
			input = null;
		}

		public void fetchDataFromUser() throws IOException{
			input = JRunCommandLineInstaller.getUserResponse( "Enter the JRun root directory [" + jrundir + "]: " );
		}
		
		public boolean validateData(){
			
			boolean result=true;
			
			// When jrundir is already set, only the empty-input check is skipped, and the path
			// tested below is jrundir rather than the typed answer.
			if (jrundir.equals("")){
				result = JSMWizardCommandLine.validateData("Error: You must enter the JRun directory to continue: ", input);
			}
			
			if (! result)
				return false;

			String path="";
			if (jrundir.equals(""))
			{
				input.replace('/', File.separatorChar);
				path = input.replace('\\', File.separatorChar).trim();
			} else {
				jrundir.replace('/', File.separatorChar);
				path = jrundir.replace('\\', File.separatorChar).trim();
			}
				
			// Drops one trailing separator, e.g. "C:\JRun\" becomes "C:\JRun", so later joins do
			// not produce a doubled separator.
			if(path.endsWith(File.separator))
				path = path.substring(0, path.length() - 1);
					
			File f = new File(path);
			boolean isRoot;
			if(!f.isDirectory())
				isRoot = false;
			else
			{
				// A directory only counts as a JRun root if lib/jrun.jar exists under it.
				File jrunJar = new File(path + File.separator + "lib" + File.separator + "jrun.jar");
				isRoot = jrunJar.exists();
			}
			if(!isRoot)
			{
				System.out.println("Error: The directory entered was not a valid JRun root directory.");
				// Clearing jrundir makes the retry take the empty-input branch, so the user must
				// type a directory.
				jrundir = "";
				return false;
			}else{
				jrundir = f.toString();
				return true;
			}
		}

	}

	class NewJSMPrompter implements Prompter {
		String input;

	 	NewJSMPrompter(){
			input="";
		}
	    public void fetchDataFromUser() throws IOException{
			input = JRunCommandLineInstaller.getUserResponse( "Enter a new JSM name: " );
		}

		public boolean validateData(){
			if ( ! JSMWizardCommandLine.validateData("Error: You must enter a name to continue: ", input))
				return false;
			// A trimmed name is prefixed, e.g. " test " gives "jsm-test".
			jsm_dest = "jsm-"+input.trim();
			return true;
		}
	}

	class AdminPortPrompter implements Prompter {
		String input;

		AdminPortPrompter(){
			input = null;
		}

		public void fetchDataFromUser() throws IOException{
			input = JRunCommandLineInstaller.getUserResponse( "Enter Server Manager Admin port number: " );
		}

		public boolean validateData(){
			if (! JSMWizardCommandLine.validateData("Error: You must enter a number to continue: ", input))
				return false;
			// Only emptiness is checked; the trimmed text is stored as entered.
			adminport = input.trim();
			return true;
		}

	}

	class ProxyPortPrompter implements Prompter {
		String input;

		ProxyPortPrompter(){
			input = null;
		}

		public void fetchDataFromUser() throws IOException{
			input = JRunCommandLineInstaller.getUserResponse( "Enter JRun Connector Proxy port number: " );
		}

		public boolean validateData(){
			if (! JSMWizardCommandLine.validateData("Error: You must enter a number to continue: ", input))
				return false;
			proxyport = input.trim();
			return true;
		}
	}

	class WebPortPrompter implements Prompter {

		String input;

		WebPortPrompter(){
			input = null;
		}

		public void fetchDataFromUser() throws IOException{
			input = JRunCommandLineInstaller.getUserResponse( "Enter JRun Web Server port number: " );
		}

		public boolean validateData(){
			if (! JSMWizardCommandLine.validateData("Error: You must enter a number to continue: ", input))
				return false;
			webport = input.trim();
			return true;
		}

	}
	class SavePrompter implements Prompter {
		String input;

		public boolean validateData(){
			if (! JSMWizardCommandLine.validateData("You must press either Y or N to continue: ", input))
				return false;

			// The check ignores case. N ends the wizard without copying. Any answer other than Y
			// or N returns false, which repeats the prompt.
			if (input.toUpperCase().equals("N"))
				return true;
			if (! input.toUpperCase().equals("Y"))
				return false;
			else {
				System.out.println("Please wait...");
				try {

					System.out.println("Copying files...");
					// The three helper steps run in this order; the first exception skips the
					// rest.
					JSMWizardHelper.copyJSMDir( jrundir, jsm_src, jsm_dest);

					System.out.println("Modifying...");
					JSMWizardHelper.modifyPropsFiles(jrundir, jsm_src, jsm_dest);

					System.out.println("Configuring port numbers...");
					JSMWizardHelper.changePortNumbers(jrundir, jsm_dest, adminport, proxyport, webport);

					System.out.println("Done.");
				} catch (Exception e){
					// A failure is only reported. The method still returns true, so the wizard
					// ends and does not ask again.
					System.out.println("New JSM directory creation failed.");
				}
			}
			return true;
		}

		 SavePrompter(){
		 	input="";
		 }

		public void fetchDataFromUser() throws IOException{
				// Shows the values stored by the earlier prompters, so it relies on them having
				// run first.
				input = JRunCommandLineInstaller.getUserResponse( "\n\nNew JSM directory: " + jrundir + File.separator + jsm_dest + "\n\n" +
															 "Server Manager Admin Port Number: " + adminport + "\n" +
															 "JRun Connector Proxy Port Number: " + proxyport + "\n" +
															 "JRun Web Server Port Number: " + webport + "\n\n" +
															 "Press Y to copy, N to exit.");
		}
	}
}
