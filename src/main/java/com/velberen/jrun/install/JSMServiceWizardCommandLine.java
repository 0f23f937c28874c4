/*
 * Walks a console user through registering or removing one JSM instance as an NT service. It runs
 * three prompters in order: a welcome screen, a JSM directory prompt and a Y/N service prompt.
 * fetchDataFromUser repeats each prompter until its validateData accepts the input, so later
 * prompters can rely on state that earlier ones set. The directory prompter turns the given JSM
 * directory into the shared fields jrundir (the JRun root) and jsm_src (the instance folder name).
 * The service prompter then hands these to JSMServiceWizardHelper.
 */
package com.velberen.jrun.install;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Install JSM instances as NT Services (command line)
 */
public class JSMServiceWizardCommandLine implements Prompter {

    /**
     * Prompters run in insertion order. ServicePrompter must come after JSMDirPrompter because it
     * reads the jrundir and jsm_src that JSMDirPrompter sets.
     */
    Vector prompters = new Vector();
    /**
     * Holds the JSM directory given on the command line until JSMDirPrompter validates it, then
     * the JRun root, which is that directory's parent. It is reset to empty when validation fails,
     * so the next attempt requires typed input.
     */
    public String jrundir;
    /**
     * Name of the JSM directory itself, such as jsm-default. It is set only when directory
     * validation succeeds.
     */
    public String jsm_src;

    public boolean validateData() {
        return true;
    }

    /**
     * As JRunCommandLineInstaller.validateData: prints msg and returns false when data is empty;
     * any non-empty text passes, so callers still check the content themselves. Null data (end of
     * input) ends the program with status 1.
     */
    public static boolean validateData(String msg, String data) {
        return JRunCommandLineInstaller.validateData(msg, data);
    }

    public JSMServiceWizardCommandLine(String jsmdir) {
        jrundir = jsmdir;
        prompters.addElement(new WelcomePrompter());
        prompters.addElement(new JSMDirPrompter());
        prompters.addElement(new ServicePrompter());
    }

    /**
     * More than one argument prints usage and exits with status 0. An exception escaping the
     * wizard exits with status 1, and normal completion exits with 0.
     */
    public static void main(String args[]) {
        JSMServiceWizardCommandLine wizard = null;
        String jsmdir = "";
        if (args.length > 1) {
            System.out
                    .println("Usage: java com.velberen.jrun.install.JSMServiceWizardCommandLine [JSM directory]");
            System.exit(0);
        }
        if (args.length != 0) {
            jsmdir = args[0];
        }
        try {
            wizard = new JSMServiceWizardCommandLine(jsmdir);
            wizard.fetchDataFromUser();
        } catch (Exception e) {
            System.exit(1);
        }
        System.exit(0);
    }

    public void fetchDataFromUser() {
        // Decrementing i makes the loop run the same prompter again, so each prompter repeats
        // until it validates; there is no retry limit.
        for (int i = 0; i < prompters.size(); i++) {
            try {
                Prompter currentPrompter = (Prompter) prompters.elementAt(i);
                currentPrompter.fetchDataFromUser();
                if (!currentPrompter.validateData()) {
                    --i;
                }
            } catch (IOException e) {
                System.err.println("An error occurred reading data.");
                // A read failure also repeats the current prompter rather than skipping it.
                --i;
            }
        }
    }

    /**
     * Each call wraps System.in in a fresh BufferedReader, and readLine returns null at end of
     * input.
     */
    public static String getUserResponse(String prompt) throws IOException {
        System.out.print(prompt);
        return (new BufferedReader(new InputStreamReader(System.in)))
                .readLine();
    }

    class WelcomePrompter implements Prompter {
        String input = null;

        public boolean validateData() {
            return true;
        }

        WelcomePrompter() {
        }

        /**
         * The response is stored but validateData ignores it, so any line, even an empty one,
         * continues.
         */
        public void fetchDataFromUser() throws IOException {
            input = JRunCommandLineInstaller
                    .getUserResponse("JSM Service Wizard for JRun 2.3.\n\n"
                            + "This wizard allows you to register or remove JSM instances as NT services.\n"
                            + "Press any key to continue.\n");
        }
    }

    class JSMDirPrompter implements Prompter {
        String input = null;

        public boolean validateData() {
            String jsmdir = "";
            boolean validData = true;
            // Input is required only when jrundir is empty. A non-empty jrundir takes precedence
            // over whatever was typed.
            if (jrundir.equals(""))
                validData = JSMServiceWizardCommandLine
                        .validateData("Error: You must enter a valid JSM directory to continue: ", input);
            if (!validData)
                return false;

            if (jrundir.equals("")) {
                input.replace('/', File.separatorChar);
                jsmdir = input.replace('\\', File.separatorChar).trim();
            } else {
                // JSM directory was passed in
                jrundir.replace('/', File.separatorChar);
                jsmdir = jrundir.replace('\\', File.separatorChar).trim();
            }
            // Trims one trailing separator. For example, C:\JRun\jsm-default\ becomes
            // C:\JRun\jsm-default, which the else branch below splits into jrundir C:\JRun and
            // jsm_src jsm-default.
            if (jsmdir.endsWith(File.separator))
                jsmdir = jsmdir.substring(0, jsmdir.length() - 1);
            // made absolute, so a relative directory such as "jsm-default" or "." has a parent
            File dir = new File(jsmdir).getAbsoluteFile().toPath().normalize().toFile();
            // The directory is accepted only if it is a directory and its parent holds
            // lib/jrun.jar, that is, it sits directly under a JRun root.
            File jrun_jar = new File(jsmdir + File.separator + ".."
                    + File.separator + "lib" + File.separator + "jrun.jar");
            if (!dir.isDirectory() || !jrun_jar.exists()) {
                System.out
                        .println("Error: The directory entered was not a valid JSM directory.");
                jrundir = "";
                return false;
            } else {
                jrundir = dir.getParent();
                jsm_src = dir.getName();
            }
            return true;
        }

        JSMDirPrompter() {
        }

        public void fetchDataFromUser() throws IOException {
            // The bracketed default shows the current jrundir, which is empty after a failed
            // attempt.
            input = JRunCommandLineInstaller
                    .getUserResponse("Enter the JSM directory [" + jrundir
                            + "]: ");
        }
    }

    class ServicePrompter implements Prompter {
        String input = null;

        public boolean validateData() {
            boolean validData = JSMServiceWizardCommandLine
                    .validateData("You must press either Y or N to continue: ",
                            input);
            if (!validData)
                return false;
            try {
                // Y and N are matched case-insensitively. Any other non-empty answer returns
                // false, so the question is asked again.
                String jsmexe = jrundir + File.separator + "bin"
                        + File.separator + "jsm.exe";
                // Register or Remove
                if (input.toUpperCase().equals("N")) {
                    JSMServiceWizardHelper.remove(jsmexe, jsm_src);
                    System.out.println(jsm_src + " NT service removed.");
                } else if (input.toUpperCase().equals("Y")) {
                    JSMServiceWizardHelper.register(jsmexe, jsm_src, jrundir
                            + File.separator + jsm_src);
                    System.out.println(jsm_src + " installed as NT service.");
                } else {
                    return false;
                }
            } catch (Exception e) {
                // A helper failure is reported but validateData still returns true, so the wizard
                // ends instead of asking again.
                System.out.println("Error installing/removing " + jsm_src
                        + " as NT service.");
            }
            return true;
        }

        ServicePrompter() {
            input = "";
        }

        public void fetchDataFromUser() throws IOException {
            input = JRunCommandLineInstaller
                    .getUserResponse("Press Y to register, N to remove. ");
        }
    }
}
