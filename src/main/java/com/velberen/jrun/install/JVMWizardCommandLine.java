/*
 * Runs an interactive console wizard that asks for a JSM directory and a Java executable, probes
 * that executable to choose runtime flags, a classpath and a compiler command, and on confirmation
 * backs up and rewrites three property files. The outer object holds an ordered list of prompter
 * steps, and its loop runs each step's fetch then validate, repeating a step until it validates.
 * The inner prompters share state only through outer fields. JSMDirPrompter sets jrundir and loads
 * the three property sets, JVMPrompter reads jsmprops and fills the final_* fields, and
 * SavePrompter shows and writes them, so the steps must run in that order.
 */
package com.velberen.jrun.install;

import com.velberen.util.OrderedProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The wizard is itself a Prompter: its fetchDataFromUser drives the whole step list and its
 * validateData accepts unconditionally.
 */
public class JVMWizardCommandLine implements Prompter {
    /**
     * Ordered steps run by fetchDataFromUser; WelcomePrompter may shrink this list while the loop
     * is running, which is why the loop rereads its size on every pass.
     */
    Vector prompters;
    /**
     * Results chosen by JVMPrompter and written by SavePrompter; all start empty, and the java and
     * compiler choices are reset to empty whenever a probe fails.
     */
    String final_jvm_choice = "";
    String final_javac_choice = "";
    String final_javac_cmdoptions = "";
    String final_javaargs = "";
    String final_javacp = "";
    String final_windir = "";
    /**
     * Loaded by JSMDirPrompter and null until that step succeeds; JVMPrompter reads java.classpath
     * from jsmprops, and SavePrompter saves all three.
     */
    OrderedProperties jsmprops;
    OrderedProperties jsejspprops;
    OrderedProperties jsewebjspprops;
    /**
     * Starts as the command-line argument, where empty means the directory must be typed;
     * JSMDirPrompter clears it and stores the normalised directory only after the directory checks
     * pass.
     */
    public String jrundir;

    public boolean validateData() {
        return true;
    }

	/**
	 * As JRunCommandLineInstaller.validateData: prints msg and returns false for empty input. Null
	 * input, which readLine yields at end of input, ends the program with status 1.
	 */
	public static boolean validateData(String msg, String value) {
        return JRunCommandLineInstaller.validateData(msg, value);
    }

    /**
     * Returns the live list, so changes made through it alter the steps the loop runs.
     */
    public Vector getPrompters() {
        return prompters;
    }

    /**
     * Steps are added in the order they must run: welcome, directory, executable, save.
     */
    public JVMWizardCommandLine(String jrundir) {
	this.jrundir = jrundir;
        prompters = new Vector();
        prompters.addElement(new WelcomePrompter());
        prompters.addElement(new JSMDirPrompter());
        prompters.addElement(new JVMPrompter());
        prompters.addElement(new SavePrompter());
    }

    public static void main(String args[]) {
	// More than one argument prints usage and exits with status 0; with no argument dir stays
	// empty and the directory step asks for input.
	if (args.length > 1) {
	    System.out.println("Usage: java com.velberen.jrun.install.JVMWizardCommandLine [JSM directory]");
	    System.exit(0);
	}
	String dir = "";
	if (args.length != 0)
	    dir = args[0];
	JVMWizardCommandLine wizard = null;
	// Any exception escaping the wizard ends the program with status 1, and normal completion
	// exits with status 0.
	try {
	    wizard = new JVMWizardCommandLine(dir);
	    wizard.fetchDataFromUser();
	} catch (Exception e) {
	    System.exit(1);
	}
        System.exit(0);
    }

    public void fetchDataFromUser() {
        int i;

        // Setting i back by one makes the following i++ rerun the same step, for example a failure
        // at i=2 gives 1, then 2 again; there is no retry limit.
        for (i = 0; i < prompters.size(); i++) {
            try {
                Prompter p = (Prompter) prompters.elementAt(i);

                p.fetchDataFromUser();
                // After WelcomePrompter trims the list to itself, size() is 1, so the increment
                // from 0 ends the loop.
                if (p.validateData() == false)
                    i--;
            } catch (IOException e) {
                // A read error is reported and the same step is asked again.
                System.err.println("An error occurred reading data.");
                i--;
            }
        }
    }

    public String getJRunDir() {
	return jrundir;
    }

    /**
     * Prints the prompt without a newline and returns one line from standard input, or null once
     * the input stream has ended.
     */
    public static String getUserResponse(String prompt) throws IOException {
        System.out.print(prompt);
        BufferedReader is = new BufferedReader(new InputStreamReader(System.in));
        return is.readLine();
    }

    /**
     * First step: Y continues, N ends the wizard by leaving only this step in the list, and any
     * other answer repeats the question.
     */
    class WelcomePrompter implements Prompter {
        String input;

        public boolean validateData() {
            // Comparison uses toUpperCase but no trim, so "y" is accepted while " y" is asked
            // again.
            if (JVMWizardCommandLine.validateData("Error: You must press either Y or N to continue: ",
                            input) == false) {
				return false;
            } else if (input.toUpperCase().equals("Y")) {
				return true;
            } else if (input.toUpperCase().equals("N")) {
                // remove all prompters after this one
                prompters.removeAllElements();

                // add this prompter back in so we can exit the program
                prompters.addElement(this);
				return true;
            } else {
                return false;
            }
        }

        public void fetchDataFromUser() throws IOException {
            input = JRunCommandLineInstaller.getUserResponse(
                                "JVM Wizard for JRun 2.3.\n\n" + 
                                "Before you use the JVM wizard, please download Java Development Kit\n" +
                                "for your platform. If you already have JDK installed, please press Y to\n" +
                                "proceed. Otherwise, please press N. ");
        }
    }

    /**
     * Accepts the JSM directory, either from jrundir when it is set or from the typed line, checks
     * that it looks like a JSM directory, and loads its three property files.
     */
    class JSMDirPrompter implements Prompter {
        String input;
        
        public boolean validateData() {
            boolean validData = true;
			String jsmdir = "";
			
			// When jrundir already holds a value, the typed line is neither checked nor used, so
			// pressing Enter accepts the bracketed default.
			if ( (JVMWizardCommandLine.this.jrundir).equals("") ) {
				validData = JVMWizardCommandLine.validateData("Error: You must enter the JSM directory to continue: ", input);
			}
			
            if (validData == false) {
				return false;
			} else {
				if ( (JVMWizardCommandLine.this.jrundir).equals("") ) {
					// Both slash kinds become the platform separator before trimming, for example
					// "C:/jrun/jsm/" on Windows becomes "C:\jrun\jsm\" and then "C:\jrun\jsm" once
					// the single trailing separator is cut.
					jsmdir = input.replace('/', File.separatorChar);
					jsmdir = jsmdir.replace('\\', File.separatorChar).trim();
				} else {
					jsmdir = (JVMWizardCommandLine.this.jrundir).replace('/', File.separatorChar);
					jsmdir = jsmdir.replace('\\', File.separatorChar).trim();
				}
				
				if (jsmdir.endsWith(File.separator))
					jsmdir = jsmdir.substring(0, jsmdir.length() - 1);
				// Clearing jrundir before the checks means a rejected directory is not offered
				// again as the default, and the next pass validates the typed line instead.
				JVMWizardCommandLine.this.jrundir = "";
				
				if (!new File(jsmdir).isDirectory()) {
					System.out.println("Error: The directory entered was not a valid JSM directory.");
					return false;
				}
				
				// The JSM directory's parent must contain lib/jrun.jar, for example /opt/jrun/jsm
				// is checked through /opt/jrun/jsm/../lib/jrun.jar.
				File checkfile = new File(jsmdir + File.separator + ".." + File.separator + "lib" + File.separator + "jrun.jar");
				if (!checkfile.exists()) {
					System.out.println("Error: The directory entered was not a valid JSM directory.");
					return false;
				}
				
				// Set only after both checks pass, because the load paths below are built from it.
				JVMWizardCommandLine.this.jrundir = jsmdir;
								
				try {
				    InputStream is;
									
					// The three files load in order, and a failure at any of them goes to the
					// catch, leaving any sets already loaded assigned.
					JVMWizardCommandLine.this.jsmprops = new OrderedProperties();
					JVMWizardCommandLine.this.jsmprops.load( is = new FileInputStream(JVMWizardCommandLine.this.jrundir +
									    File.separator + "properties" + File.separator + "jsm.properties") );
					is.close();
					
					JVMWizardCommandLine.this.jsejspprops = new OrderedProperties();
					JVMWizardCommandLine.this.jsejspprops.load( is = new FileInputStream(JVMWizardCommandLine.this.jrundir +
										File.separator + "services" + File.separator + "jse" + File.separator +
										"properties" + File.separator + "jsp.properties") );
					is.close();
					
					JVMWizardCommandLine.this.jsewebjspprops = new OrderedProperties();
					JVMWizardCommandLine.this.jsewebjspprops.load( is = new FileInputStream(JVMWizardCommandLine.this.jrundir +
										File.separator + "services" + File.separator + "jseweb" + File.separator +
										"properties" + File.separator + "jsp.properties") );
					is.close();
									
					return true;
				} catch(Exception e) {
					System.out.println("Loading property file failed. Please try a different jsm directory.");
					// the failed directory is not kept, so the next pass reads what is typed
					JVMWizardCommandLine.this.jrundir = "";
					return false;
				}
			}
        }

        public void fetchDataFromUser() throws IOException {
            input = JRunCommandLineInstaller.getUserResponse(
                                "Enter the JSM directory [" + JVMWizardCommandLine.this.jrundir + "]: ");
        }
    }

    /**
     * Identifies the Java executable by name or by its -version output, finds the matching
     * compiler next to it, and fills the final_* fields; every failure resets the choices and
     * returns false so the loop asks again.
     */
    class JVMPrompter implements Prompter {
        String input = "";

        public boolean validateData() {
            boolean validData = true;

            validData = JVMWizardCommandLine.validateData("Error: You must enter the selected Java Executable to continue: ",
                            input);
			if (validData == false) {
				return false;
			} else if ((input.trim().toLowerCase()).endsWith("wjview.exe") ||
							(input.trim().toLowerCase()).endsWith("jview.exe")) {
			    try {
					Runtime r = Runtime.getRuntime();
					// Starting the program only proves it can be launched; if exec throws, the
					// catch reports the path as unknown.
					r.exec(new String[] {input.trim()});
					System.out.println("Microsoft SDK for Java");
					System.out.println(input.trim() + " is Java 1.1 compatible.");
					System.out.println();
					JVMWizardCommandLine.this.final_jvm_choice = input.trim();
					File filej = new File(JVMWizardCommandLine.this.final_jvm_choice);
					String javapath_dirname = filej.getParent();
					// The compiler is expected as jvc.exe in the same directory as the chosen
					// executable.
					String jvcpath = javapath_dirname + File.separator + "jvc.exe";
					if (new File(jvcpath).exists()) {
						System.out.println(jvcpath + " Java Compiler found.");
						System.out.println();
						// The existing java.classpath is rebuilt: entries naming the listed
						// runtime archives are removed, then JRun's swing.jar and a fixed
						// classes.zip location are appended.
						ClassPath cp = new ClassPath((String) JVMWizardCommandLine.this.jsmprops.get("java.classpath"));
						cp.removePathContaining("rt.jar");
						cp.removePathContaining("rt.zip");
						cp.removePathContaining("i18n.jar");
						cp.removePathContaining("i18n.zip");
						cp.removePathContaining("tools.jar");
						cp.removePathContaining("swing.jar");
						cp.removePathContaining("classes.zip");
						cp.addPath(JVMWizardCommandLine.this.jrundir + File.separator + ".." + File.separator + "lib" +
									File.separator + "jrunadmin" + File.separator + "swing.jar");
						String os_name = System.getProperty("os.name");
						String os_arch = System.getProperty("os.arch");
						
						// Both Windows NT branches add the same c:\winnt path, and every other
						// os.name gets the c:\windows path.
						if (os_name.equals("Windows NT") && os_arch.equals("x86")) {
							cp.addPath("c:\\winnt\\java\\classes\\classes.zip");
                        } else if (os_name.equals("Windows NT")) {
							cp.addPath("c:\\winnt\\java\\classes\\classes.zip");
                        } else {
							cp.addPath("c:\\windows\\java\\classes\\classes.zip");
                        }

						System.out.println("Java Classpath: " + (cp.toString()).trim());

						JVMWizardCommandLine.this.final_javac_choice = jvcpath;
						JVMWizardCommandLine.this.final_javaargs = "";
						JVMWizardCommandLine.this.final_javacp = (cp.toString()).trim();
						// These options use jvc's slash-style switches; the %c, %d and %f tokens
						// are stored literally in the compiler setting.
						JVMWizardCommandLine.this.final_javac_cmdoptions = " /nowarn /nologo /cp %c /d %d %f";
						return true;
					} else {
                            // Without a compiler the choices are cleared and false makes the loop
                            // ask for the executable again.
                            JVMWizardCommandLine.this.final_jvm_choice = "";
                            JVMWizardCommandLine.this.final_javac_choice = "";
                            System.out.println(jvcpath + " Java Compiler not found.");
							return false;
						}
				} catch(Exception e) {
                    JVMWizardCommandLine.this.final_jvm_choice = "";
                    JVMWizardCommandLine.this.final_javac_choice = "";
					System.out.println(input.trim() + " is unknown.");
					return false;
				}
            } else {
			    try {
					Runtime r = Runtime.getRuntime();
					// The program runs with -version and is waited for before its error stream is
					// read, since the JDK prints its version line there.
					Process p = r.exec(new String[] {input.trim(), "-version"});
					p.waitFor();
					InputStream is = p.getErrorStream();
					int avail = is.available();
					byte ba[];
					// At most 80 bytes are kept, which is enough for the prefix tests below; with
					// nothing available the array is empty and the version counts as unknown.
					if (avail > 80)
						ba = new byte[80];
					else
						ba = new byte[avail];
					is.read(ba);
					is.close();
					String version = new String(ba);
					// Output beginning, for example, java version "1.1.8" matches this 1.1 test.
					if (version.startsWith("java version \"1.1")) {
						System.out.println(input.trim() + " is Java 1.1 compatible.");
						System.out.println();
						JVMWizardCommandLine.this.final_jvm_choice = input.trim();
						File filej = new File(JVMWizardCommandLine.this.final_jvm_choice);
						String javapath_dirname = filej.getParent();
						String javapath_basename = filej.getName();
						// javac is looked for beside the executable and gets ".exe" only when the
						// executable has it, so /jdk/bin/java gives /jdk/bin/javac and
						// C:\jdk\bin\java.exe gives C:\jdk\bin\javac.exe.
						String javacpath = javapath_dirname + File.separator + "javac";
						if (javapath_basename.endsWith(".exe"))
							javacpath += ".exe";
						if (new File(javacpath).exists()) {
							System.out.println(javacpath + " Java Compiler found.");
                            System.out.println();
                            // 1.1 VMs take the heap limit as -mx32m, while the 1.2 branch below
                            // uses -Xmx32m.
                            System.out.println("Java Arguments: -mx32m");
                            System.out.println();
                            ClassPath cp = new ClassPath((String) JVMWizardCommandLine.this.jsmprops.get("java.classpath"));
							cp.removePathContaining("rt.jar");
							cp.removePathContaining("rt.zip");
							cp.removePathContaining("i18n.jar");
							cp.removePathContaining("i18n.zip");
							cp.removePathContaining("tools.jar");
							cp.removePathContaining("swing.jar");
							cp.removePathContaining("classes.zip");
							cp.addPath(JVMWizardCommandLine.this.jrundir + File.separator + ".." + File.separator + "lib" +
										File.separator + "jrunadmin" + File.separator + "swing.jar");
							// the JDK's own classes.zip
							cp.addPath(javapath_dirname + File.separator + ".." + File.separator + "lib" + File.separator + "classes.zip");

							System.out.println("Java Classpath: " + (cp.toString()).trim());

							JVMWizardCommandLine.this.final_javac_choice = javacpath;
							JVMWizardCommandLine.this.final_javaargs = "-mx32m";
							JVMWizardCommandLine.this.final_javacp = (cp.toString()).trim();
							JVMWizardCommandLine.this.final_javac_cmdoptions = " -nowarn -classpath %c -d %d %f";
							return true;
						} else {
                                JVMWizardCommandLine.this.final_jvm_choice = "";
                                JVMWizardCommandLine.this.final_javac_choice = "";
								System.out.println(javacpath + " Java Compiler not found.");
								return false;
							}
					} else {
						// A version that is neither 1.1 nor 1.2 clears the choices and is rejected
						// as unknown.
						if (version.startsWith("java version \"1.2")) {
							System.out.println(input.trim() + " is Java 1.2 compatible.");
							System.out.println();
							JVMWizardCommandLine.this.final_jvm_choice = input.trim();
							File filej = new File(JVMWizardCommandLine.this.final_jvm_choice);
							String javapath_dirname = filej.getParent();
							String javapath_basename = filej.getName();
							String javacpath = javapath_dirname + File.separator + "javac";
							if (javapath_basename.endsWith(".exe"))
								javacpath += ".exe";
							if (new File(javacpath).exists()) {
								System.out.println(javacpath + " Java Compiler found.");
                                System.out.println();
                                System.out.println("Java Arguments: -Xmx32m");
                                System.out.println();
                                ClassPath cp = new ClassPath((String) JVMWizardCommandLine.this.jsmprops.get("java.classpath"));
								// For 1.2 the classpath takes tools.jar from the JDK's lib and
								// i18n.jar and rt.jar from its jre/lib, all located relative to
								// the executable's directory.
								cp.removePathContaining("classes.zip");
								cp.removePathContaining("rt.jar");
								cp.removePathContaining("rt.zip");
								cp.removePathContaining("i18n.jar");
								cp.removePathContaining("i18n.zip");
								cp.removePathContaining("tools.jar");
								cp.removePathContaining("swing.jar");
								cp.addPath(javapath_dirname + File.separator + ".." + File.separator + "lib" +
											File.separator + "tools.jar");
								cp.addPath(javapath_dirname + File.separator + ".." + File.separator + "jre" + File.separator +
											"lib" + File.separator + "i18n.jar");
								cp.addPath(javapath_dirname + File.separator + ".." + File.separator + "jre" + File.separator +
											"lib" + File.separator + "rt.jar");

								System.out.println("Java Classpath: " + (cp.toString()).trim());

								JVMWizardCommandLine.this.final_javac_choice = javacpath;
								JVMWizardCommandLine.this.final_javaargs = "-Xmx32m";
								JVMWizardCommandLine.this.final_javacp = (cp.toString()).trim();
								JVMWizardCommandLine.this.final_javac_cmdoptions = " -nowarn -classpath %c -d %d %f";
								return true;
							} else {
									System.out.println(javacpath + " Java Compiler not found.");
									JVMWizardCommandLine.this.final_jvm_choice = "";
									JVMWizardCommandLine.this.final_javac_choice = "";
									return false;
								}
						} else {
							System.out.println(input.trim() + " is unknown.");
							JVMWizardCommandLine.this.final_jvm_choice = "";
							JVMWizardCommandLine.this.final_javac_choice = "";
							return false;
						}
					}
				} catch(Exception e) {
					// Any failure while launching, waiting or reading lands here and is reported
					// as an unknown executable.
					System.out.println(input.trim() + " is unknown.");
					JVMWizardCommandLine.this.final_jvm_choice = "";
					JVMWizardCommandLine.this.final_javac_choice = "";
					return false;
				}
			}
		}

        public void fetchDataFromUser() throws IOException {
            input = JRunCommandLineInstaller.getUserResponse("Enter the absolute path to your selected Java Executable: ");
        }
    }

    /**
     * Last step: N finishes without writing, Y backs up and then rewrites the three property
     * files, and any other answer repeats the question; once writing is attempted it returns true
     * even on failure, so the wizard ends.
     */
    class SavePrompter implements Prompter {
        String input = "";

        public boolean validateData() {
            if ((JVMWizardCommandLine.validateData("You must press either Y or N to continue: ",
                            input)) == false) {
				return false;
            } else if (input.toUpperCase().equals("N")) {
				return true;
            } else if (input.toUpperCase().equals("Y")){
				// backup jsm.properties, jsp.properties, and jseweb jsp.properties
				OrderedProperties jsmpropstmp = new OrderedProperties();
				OrderedProperties jsejspproptmp = new OrderedProperties();
				OrderedProperties jsewebjspproptmp = new OrderedProperties();
				
				try {
					System.out.println("Backup properties/jsm.properties to jsm.properties.bak...");
					OutputStream os;
					// The backups are written from the sets loaded in memory, so they hold the
					// content as it was loaded.
					JVMWizardCommandLine.this.jsmprops.save( os = new FileOutputStream(JVMWizardCommandLine.this.jrundir +
										File.separator + "properties" + File.separator + "jsm.properties.bak"), null );
					os.close();
					System.out.println("Done.");
					
					System.out.println("Backup services/jse/properties/jsp.properties to jsp.properties.bak...");
					JVMWizardCommandLine.this.jsejspprops.save( os = new FileOutputStream(JVMWizardCommandLine.this.jrundir +
										File.separator + "services" + File.separator + "jse" + File.separator +
										"properties" + File.separator + "jsp.properties.bak"), null );
					os.close();
					System.out.println("Done.");
					
					System.out.println("Backup services/jseweb/properties/jsp.properties to jsp.properties.bak...");
					JVMWizardCommandLine.this.jsewebjspprops.save( os = new FileOutputStream(JVMWizardCommandLine.this.jrundir +
										File.separator + "services" + File.separator + "jseweb" + File.separator +
										"properties" + File.separator + "jsp.properties.bak"), null );
					os.close();
					System.out.println("Done.");
				} catch(Exception e) {
					System.out.println("Property files backup failed.");
					// A failed backup ends the wizard before any original file is overwritten.
					return true;
				}
				
				try {
					Enumeration keys;
					System.out.println("Saving jsm.properties...");
					// Each entry is copied into jsmpropstmp before the new values are put into
					// jsmprops.
					keys = JVMWizardCommandLine.this.jsmprops.keys();
					while (keys.hasMoreElements()) {
						Object key = keys.nextElement();
						jsmpropstmp.put(key, JVMWizardCommandLine.this.jsmprops.get(key));
					}
					// Only java.exe, java.args and java.classpath change; every other loaded entry
					// is written back as it was.
					JVMWizardCommandLine.this.jsmprops.put("java.exe", JVMWizardCommandLine.this.final_jvm_choice);
					JVMWizardCommandLine.this.jsmprops.put("java.args", JVMWizardCommandLine.this.final_javaargs);
					JVMWizardCommandLine.this.jsmprops.put("java.classpath", JVMWizardCommandLine.this.final_javacp);
                    OutputStream os;
					JVMWizardCommandLine.this.jsmprops.save( os = new FileOutputStream(JVMWizardCommandLine.this.jrundir +
										File.separator + "properties" + File.separator + "jsm.properties"), null );
					os.close();
					System.out.println("Done.");

					System.out.println("Saving jsp.properties...");
					keys = JVMWizardCommandLine.this.jsejspprops.keys();
					while (keys.hasMoreElements()) {
						Object key = keys.nextElement();
						jsejspproptmp.put(key, JVMWizardCommandLine.this.jsejspprops.get(key));
					}
					// The options string starts with a space, so the value reads like
					// "C:\jdk\bin\javac.exe -nowarn -classpath %c -d %d %f".
					JVMWizardCommandLine.this.jsejspprops.put("compiler",
							(JVMWizardCommandLine.this.final_javac_choice +
								JVMWizardCommandLine.this.final_javac_cmdoptions));
					JVMWizardCommandLine.this.jsejspprops.save( os = new FileOutputStream(JVMWizardCommandLine.this.jrundir +
										File.separator + "services" + File.separator + "jse" + File.separator +
										"properties" + File.separator + "jsp.properties"), null );
					os.close();
					System.out.println("Done.");
					
					System.out.println("Saving jsp.properties...");
					keys = JVMWizardCommandLine.this.jsewebjspprops.keys();
					while (keys.hasMoreElements()) {
						Object key = keys.nextElement();
						jsewebjspproptmp.put(key, JVMWizardCommandLine.this.jsewebjspprops.get(key));
					}
					// The jseweb service receives the same compiler value as the jse service.
					JVMWizardCommandLine.this.jsewebjspprops.put("compiler",
							(JVMWizardCommandLine.this.final_javac_choice +
								JVMWizardCommandLine.this.final_javac_cmdoptions));
					JVMWizardCommandLine.this.jsewebjspprops.save( os = new FileOutputStream(JVMWizardCommandLine.this.jrundir +
										File.separator + "services" + File.separator + "jseweb" + File.separator +
										"properties" + File.separator + "jsp.properties"), null );
					os.close();
					System.out.println("Done.");					
				} catch(Exception e) {
					System.out.println("Saving property files failed.");
					// A failure part way through can leave earlier files already rewritten while
					// later ones are unchanged.
					return true;
				}
				return true;
			} else {
				return false;
			}
        }

        /**
         * The summary is built when this step runs, after JVMPrompter has succeeded, so it shows
         * the values that a Y answer will write.
         */
        public void fetchDataFromUser() throws IOException {
            input = JRunCommandLineInstaller.getUserResponse(
                                "\n\nSummary of changes that JVM wizard is going to make:\n\n" +
                                "In properties/jsm.properties,\n\n" +
                                "java.exe=" + JVMWizardCommandLine.this.final_jvm_choice + "\n" +
                                "java.args=" + JVMWizardCommandLine.this.final_javaargs + "\n" +
                                "java.classpath=" + JVMWizardCommandLine.this.final_javacp + "\n\n" +
								"In services/jse/properties/jsp.properties,\n\n" +
								"compiler=" + JVMWizardCommandLine.this.final_javac_choice +
									JVMWizardCommandLine.this.final_javac_cmdoptions + "\n\n" +
								"In services/jseweb/properties/jsp.properties,\n\n" +
								"compiler=" + JVMWizardCommandLine.this.final_javac_choice +
									JVMWizardCommandLine.this.final_javac_cmdoptions + "\n\n" +
                                "Press Y to save, N to exit.");
        }
    }
}
