/*
 * Runs an interactive console dialog that gathers the settings for installing a web-server
 * connector into a JRun root, then hands them to a server-specific installer. fetchDataFromUser
 * resolves the JRun root and the server choice, and validateData must run after it, because it
 * dispatches on that choice to one of the do* methods. Each do* method repeats every prompt until
 * it returns true. Answers are stored in the outer fields jsm, proxyhost and proxyport and in
 * fields of an inner helper object, and then that helper's configure runs. On their normal paths
 * the configure methods finish by calling System.exit.
 */
package com.velberen.jrun.install;

import com.velberen.jrun.install.apache.ApacheConnectorInstaller;
import com.velberen.jrun.install.iis.IISConnectorInstaller;
import com.velberen.jrun.install.nes.NESConnectorInstaller;
import com.velberen.jrun.install.wsapi.WSAPIConnectorInstaller;
import com.velberen.util.OrderedProperties;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Vector;

public class CommandLineConnectorInstaller
implements Prompter
{
    /**
     * Menu labels printed by getServer; the leading digit is the answer that validateData
     * dispatches on. IIS and WEBSITE are printed only when File.separator is a backslash, but
     * getServer accepts any of 1 to 4 either way.
     */
    static final String APACHE   = "1 - Apache 1.2/1.3";
    static final String NSAPI    = "2 - Netscape FastTrack/Enterprise";
    static final String IIS      = "3 - IIS/PWS 3.0/4.0";
    static final String WEBSITE  = "4 - WebSite Pro 2.x";

    private static final String GENERAL_USAGE_STRING =
        "usage: java com.velberen.jrun.install.CommandLineConnectorInstaller <args>\n\n" +
        "args:\n" +
        "\t\t-jrundir\t<JRun root>\n";


    /**
     * JRun root, set by the String constructor, copied from jrunInstaller, or read by
     * getInstallDir; null means fetchDataFromUser still has to ask for it.
     */
    String jrundir = null;

    /**
     * Exactly "1" to "4" after getServer accepts an answer, or null after a rejected one.
     */
    String server = null;
    String proxyport = null;
    String proxyhost = null;
    /**
     * Service manager name with its "jsm-" prefix removed, as chosen by showJSM.
     */
    String jsm = null;
    /**
     * No prompt changes this engine name; it goes into the IIS and NSAPI properties and into the
     * Apache rules path.
     */
    String jse = "jse";

    JRunCommandLineInstaller jrunInstaller = null;

    /**
     * Embedded use: jrundir stays null here and is copied from jrunInstaller in fetchDataFromUser,
     * and each do* method calls its doJRunSetup before configuring.
     */
    public CommandLineConnectorInstaller(JRunCommandLineInstaller jrunInstaller)
    {
      this.jrunInstaller = jrunInstaller;
    }
    /**
     * Standalone use from main; a null jrundir makes fetchDataFromUser prompt for it.
     */
    public CommandLineConnectorInstaller(String jrundir)
    {
      this.jrundir = jrundir;
    }

    /**
     * Requires server to have been set by fetchDataFromUser. A choice of 1 to 4 runs the matching
     * do* method, which normally exits the JVM inside configure, so true comes back only if that
     * method returned, for example after it swallowed an IOException.
     */
    public boolean validateData()
    {
      if (null == server || server.equals(""))
      {
        System.out.println("Error: an invalid selection was made.");

        return false;
      }

      if (server.equals("1"))
      {
        doApache();
      }
      else if (server.equals("2"))
      {
        doNSAPI();
      }
      else if (server.equals("3"))
      {
        doIIS();
      }
      else if (server.equals("4"))
      {
        doWebsite();
      }
      else
      {
        System.out.println("Error: an invalid selection was made.");
        server = null;

        return false;
      }

      return true;
    }

    /**
     * Prompts once and returns false on any rejection so the loop in fetchDataFromUser asks again.
     * A directory is accepted only if it contains lib/jrun.jar; for example, on Windows "C:/JRun/"
     * becomes "C:\JRun", and C:\JRun\lib\jrun.jar must then exist.
     */
    public boolean getInstallDir()
    throws
	IOException
    {
        String tmpString = JRunCommandLineInstaller.getUserResponse("Enter the JRun root directory: ");

        if (!JRunCommandLineInstaller.validateData("Error: You must enter the JRun root directory to continue: ", tmpString))
            return false;

        // Either slash may be typed, since both are mapped to the platform separator. Trimming
        // comes after the mapping, and one trailing separator is dropped so the jar path built
        // below does not get a doubled separator.
        tmpString = tmpString.replace('/', File.separatorChar);
        tmpString = tmpString.replace('\\', File.separatorChar).trim();
        if (tmpString.endsWith(File.separator))
            tmpString = tmpString.substring(0, tmpString.length() - 1);

        File dirTmp = new File(tmpString);
        File tmpJRunJar = new File(tmpString + File.separator + "lib" + File.separator + "jrun.jar");

        if (dirTmp.isDirectory() && tmpJRunJar.exists())
        {
            jrundir = tmpString;

            return true;
        }
        else
        {
            System.out.println("Error: The directory entered is not a valid JRun root.");

            return false;
        }
    }

    public boolean showProxyHost()
    throws
	IOException
    {
        String tmpString = JRunCommandLineInstaller.getUserResponse("Enter connector proxy host [127.0.0.1]: ");

        if ((tmpString == null) || tmpString.equals(""))
        {
            proxyhost = "127.0.0.1";
        }
        else
        {
            proxyhost = tmpString;
        }

        return true;
    }

    /**
     * Same pattern as showProxyHost: an empty answer means 8081, and anything else is kept as
     * typed.
     */
    public boolean showProxyPort()
    throws
	IOException
    {
        String tmpString = JRunCommandLineInstaller.getUserResponse("Enter connector proxy port [8081]: ");

        if ((tmpString == null) || tmpString.equals(""))
        {
            proxyport = "8081";
        }
        else
        {
            proxyport = tmpString;
        }

        return true;
    }

    /**
     * Collects the jsm-* directories of the JRun root through JSMDirFilter and strips their
     * 4-character prefix, so "jsm-default" yields "default". With exactly one match it is chosen
     * without asking; otherwise the user picks a 1-based number.
     */
    public boolean showJSM()
    throws
	IOException
    {
        Vector tmpJSMs = new Vector();

        File tmpJRunRoot = new File(jrundir);
        // File.list returns null when jrundir is not a readable directory, and then no names are
        // collected.
        String[] jsmDirs = tmpJRunRoot.list(new JSMDirFilter());
        if (jsmDirs != null)
            for (int i = 0; i < jsmDirs.length; i++)
                tmpJSMs.addElement(jsmDirs[ i ].substring(4, jsmDirs[ i ].length()));

        // a single service manager is selected without asking
        if (tmpJSMs.size() == 1)
        {
            jsm = (String)tmpJSMs.elementAt(0);

            return true;
        }
        else if (tmpJSMs.size() > 1)
        {
            for (int i = 0; i < tmpJSMs.size(); i++)
            {
                System.out.println("\t" + (i + 1) + " - " + (String)tmpJSMs.elementAt(i));
            }
        }

        // Reached with zero or several service managers. With zero, no number passes the range
        // check below, so showError runs on every answer.
        System.out.println("");
        String tmpString = JRunCommandLineInstaller.getUserResponse("Select the JRun Service Manager: ");

        if ((tmpString == null) || tmpString.equals(""))
        {
            showError();

            return false;
        }
        else
        {
            try
            {
                int tmpNum = Integer.parseInt(tmpString);

                // Example: with names [default, test], answer 2 selects index 1, which is "test";
                // 0 or 3 is rejected.
                if (tmpNum >= 1 && tmpNum <= tmpJSMs.size())
                {
                    jsm = (String)tmpJSMs.elementAt(tmpNum - 1);

                    return true;
                }

                showError();

                return false;
            }
            catch (NumberFormatException nfe)
            {
                showError();

                return false;
            }
        }
    }

    /**
     * Prints the message, then waits for RETURN and discards the reply, so the caller's loop
     * re-prompts only after the user has seen it.
     */
    public void showError()
    throws IOException
    {
        System.out.println("Error: An invalid selection was made");
        JRunCommandLineInstaller.getUserResponse("");
    }

    /**
     * Arguments are read as flag/value pairs, and each flag loses its first character, so
     * "-jrundir /opt/jrun" stores jrundir=/opt/jrun. A trailing flag with no value is stored with
     * a null value.
     */
    public static void main(String args[])
    {
        OrderedProperties tmpProps = new OrderedProperties();

        if (0 < args.length)
        {
            String tmpKey = null;
            String tmpValue = null;
            for (int i = 0; i < args.length; i++)
            {
                tmpKey = args[ i ];

                // The index is advanced here so the value is not read again as a key.
                if (i + 1 < args.length)
                    tmpValue = args[ ++i ];
                else
                tmpValue = null;

                tmpProps.put(tmpKey.substring(1), tmpValue);
            }
        }

        // initialize command line parms
        String jrundir = tmpProps.getProperty("jrundir");
        if (null != jrundir)
        {
            try
            {
                // Canonicalizing resolves relative parts and ".."; if that fails the value is
                // dropped and the user is prompted instead. A root given here is not checked for
                // lib/jrun.jar.
                jrundir = new File(jrundir).getCanonicalPath();
            }
            catch (Exception ex)
            {
                jrundir = null;
            }
        }

        try
        {
            CommandLineConnectorInstaller installer = new CommandLineConnectorInstaller(jrundir);
            installer.fetchDataFromUser();
            // The connector dialog normally exits inside configure, so the exit(0) below is
            // reached only if it returns.
            installer.validateData();
        }
        catch (Exception ex)
        {
            // Any exception escaping the dialog, including IOException from the prompts, prints a
            // trace and exits with status 1.
            ex.printStackTrace();
            System.exit(1);
        }

        System.exit(0);
    }

    /**
     * Fills jrundir and server, and must run before validateData. A root from jrunInstaller
     * replaces any constructor value, and each prompt repeats until it returns true.
     */
    public void fetchDataFromUser()
    throws
	IOException
    {
        if (jrunInstaller != null)
        {
            jrundir = jrunInstaller.getJRunDir();
        }

        if (jrundir == null)
        {
            while (true)
            {
                if (getInstallDir())
                    break;
            }
        }

        // get type of installation
        while (true)
        {
            if (getServer())
                break;
        }
    }

    /**
     * Only the exact strings "1" to "4" are accepted; anything else, including surrounding spaces,
     * clears server and returns false so fetchDataFromUser asks again.
     */
    private boolean getServer()
    throws
	IOException
    {
        System.out.println("");
        System.out.println("\t" + APACHE);
        System.out.println("\t" + NSAPI);
        // A backslash separator means a Windows host, which is the only case where the IIS and
        // WebSite entries are listed.
        if (File.separator.equals("\\"))
        {
            System.out.println("\t" + IIS);
            System.out.println("\t" + WEBSITE);
        }
        System.out.println("");

        server = JRunCommandLineInstaller.getUserResponse("Select a connector to install: ");

        System.out.println(server);
        if ((null == server) || server.equals("") ||
                (!server.equals("1") && !server.equals("2") && !server.equals("3") && !server.equals("4")))
        {
            System.out.println("Eror: An invalid selection was made.");
            server = null;

            return false;
        }

        return true;
    }

    /**
     * Order matters here: the version prompt appears only after DSO has been chosen, and showJSM
     * needs the jrundir set by fetchDataFromUser. An IOException from any prompt is caught at the
     * end, and the method then returns without configuring.
     */
    public void doApache()
    {
        try {

        Apache apache = new Apache();

        while (true)
        {
            if (apache.showDirectory())
                break;
        }

        while (true)
        {
            if (apache.getUseDSO())
                break;
        }

        // Without DSO, version keeps its empty default, and that value is what setVersion
        // receives.
        if (apache.useDSO)
        {
            while (true)
            {
                if (apache.getVersion())
                    break;
            }
        }

        while (true)
        {
            if (showJSM())
                break;
        }

        while (true)
        {

            if (showProxyHost())
                break;
        }

        while (true)
        {
            if (showProxyPort())
                break;
        }

        // When embedded, JRun itself is set up after all connector answers are collected and
        // before the connector is written.
        if (jrunInstaller != null)
        {
            jrunInstaller.doJRunSetup();
        }

        apache.configure();
      } catch (IOException e) { }
    }

    /**
     * Prompts in this order: scripts directory, global-filter flag, service manager, proxy host
     * and port, then platform. Each prompt loops until accepted, and an IOException skips
     * configuration.
     */
    public void doIIS()
    {
        try {
        IIS iis = new IIS();

        while (true)
        {
            if (iis.showDirectory())
                break;
        }

        while (true)
        {
            if (iis.showGlobalFilter())
                break;
        }

        while (true)
        {
            if (showJSM())
                break;
        }

        while (true)
        {
            if (showProxyHost())
                break;
        }

        while (true)
        {

            if (showProxyPort())
                break;
        }

        while (true)
        {
            if (iis.showPlatform())
                break;
        }

        if (jrunInstaller != null)
        {
            jrunInstaller.doJRunSetup();
        }

        iis.configure();
      } catch (IOException e) { }
    }

    /**
     * Only proxy host and port are gathered for this connector; no directory or service manager is
     * asked for.
     */
    public void doWebsite()
    {

        try {
        WebSite site = new WebSite();

        while (true)
        {
            if (showProxyHost())
                break;
        }

        while (true)
        {

            if (showProxyPort())
                break;
        }

        if (jrunInstaller != null)
        {
            jrunInstaller.doJRunSetup();
        }

        site.configure();
      } catch (IOException e) { }
    }

    /**
     * The connector type must be asked first, because showPlatform and showVersion read type and
     * skip their prompts for the Java connector.
     */
    public void doNSAPI()
    {
        try {
        NSAPI api = new NSAPI();

        while (true)
        {
            if (api.showConnectorTypeMenu())
                break;
        }

        while (true)
        {
            if (api.showPlatform())
                break;
        }

        while (true)
        {
            if (api.showVersion())
                break;
        }

        while (true)
        {
            if (api.showDirectory())
                break;
        }

        while (true)
        {
            if (showJSM())
                break;
        }

        while (true)
        {
            if (showProxyHost())
                break;
        }

        while (true)
        {

            if (showProxyPort())
                break;
        }

        if (jrunInstaller != null)
        {
            jrunInstaller.doJRunSetup();
        }

        api.configure();
      } catch (IOException e) { }
    }

    /**
     * Accepts a child name when <parent>/<name>/properties/rules.properties exists.
     */
    class JSEDirFilter
	implements FilenameFilter
    {
        public boolean accept(File parentDir, String fileName) {
            String tmpPath = File.separator + fileName + File.separator + "properties" + File.separator + "rules.properties";

            File f = new File(parentDir.getPath() + tmpPath);

            return f.exists();
        }
    }


    /**
     * Uses only jrundir and the outer proxy fields.
     */
    class WebSite
    {


        WebSite()
        {
        }

        /**
         * Calls equals on proxyhost and proxyport, so both must have been set by their show
         * methods first. An InstallationException prints its message and exits with status 1; on
         * success it waits for RETURN and exits with status 0.
         */
        public void configure()
        {
            try
            {
                WSAPIConnectorInstaller ci = new WSAPIConnectorInstaller(jrundir);
                OrderedProperties props = new OrderedProperties();

                if (!proxyhost.equals(""))
                    props.put("proxyhost", proxyhost);

                if (!proxyport.equals(""))
                    props.put("proxyport", proxyport);

                ci.install(props);

                System.out.println("Connector configuration was successful.");
            }
            catch (InstallationException ie)
            {
                System.out.println(ie.getMessage());
                System.exit(1);
            }
            try
            {
                JRunCommandLineInstaller.getUserResponse("RETURN to exit");
            }
            catch (IOException ioe)
            {
            }
            System.exit(0);
        }
    }

    class IIS
    {
        String dir;
        boolean globalFilter;
        String platform = null;

        /**
         * An empty or null answer defaults to yes. Only y or n, in either case, is accepted;
         * anything else returns false so the question is asked again.
         */
        public boolean showGlobalFilter()
        throws IOException
        {
            System.out.println("");
            String tmpString = JRunCommandLineInstaller.getUserResponse("Install JRun as a global filter? ('y' or 'n') [y]: ");

            if ((null == tmpString) || tmpString.equals(""))
            {
                globalFilter = true;

                return true;
            }
            else if (tmpString.equalsIgnoreCase("y") || tmpString.equalsIgnoreCase("n"))
            {
                globalFilter = (tmpString.equalsIgnoreCase("y")) ? true : false ;

                return true;
            }
            else
                System.out.println("Invalid entry.");

            return false;
        }

        /**
         * Accepts an existing directory whose path ends in "scripts", ignoring case. For example,
         * "C:/Inetpub/Scripts/" becomes "C:\Inetpub\Scripts" on Windows and passes if that
         * directory exists. Unlike getInstallDir, the answer is not trimmed.
         */
        public boolean showDirectory()
        throws IOException
        {
            System.out.println("");
            String tmpString = JRunCommandLineInstaller.getUserResponse("Enter the full path to the IIS /scripts directory: ");

            File dirTmp;
            if ((null == tmpString) || tmpString.equals(""))
            {
                showError();

                return false;
            }
            else
            {
                tmpString = tmpString.replace('\\', File.separatorChar);
                tmpString = tmpString.replace('/', File.separatorChar);
                if (tmpString.endsWith(File.separator))
                {
                    tmpString = tmpString.substring(0, tmpString.length() - 1);
                }
                dirTmp = new File(tmpString);

                if (dirTmp.isDirectory() && (new File(tmpString)).isDirectory() && tmpString.toLowerCase().endsWith("scripts"))
                {
                    dir = tmpString;

                    return true;
                }
            }

            System.out.println("The directory is not valid.");

            return false;
        }

        /**
         * Maps 1 to intel-win and 2 to alpha-win; any other answer calls showError and returns
         * false.
         */
        public boolean showPlatform()
        throws
            IOException
        {

            System.out.println("");
            System.out.println("\t1 - intel-win");
            System.out.println("\t2 - alpha-win");
            System.out.println("");

            String response = JRunCommandLineInstaller.getUserResponse("Select your platform: ");

            if ((null == response) ||
                    response.equals("") ||
                    (!response.equals("1") && !response.equals("2")))
            {
                showError();

                return false;
            }

            if (response.equals("1"))
            {
                platform = "intel-win";
            }
            else
            {
                platform = "alpha-win";
            }
            return true;
        }

        /**
         * The scripts directory goes in through setScriptsDir, and everything else goes in as
         * properties, with globalfilter written as the string "true" or "false". Both failure and
         * success wait for RETURN, then exit with status 1 or 0.
         */
        public void configure()
        {
            try
            {
                IISConnectorInstaller ci = new IISConnectorInstaller(jrundir);

                ci.setScriptsDir(dir);

                OrderedProperties props = new OrderedProperties();
                props.put("jsm", jsm);
                props.put("jse", jse);
                props.put("globalfilter", "" + globalFilter);
                props.put("platform", platform);

                if (!proxyhost.equals(""))
                {
                    props.put("proxyhost", proxyhost);
                }

                if (!proxyport.equals(""))
                {
                    props.put("proxyport", proxyport);
                }

                ci.install(props);

                System.out.println("Connector configuration was successful.");
            }
            catch (InstallationException ie)
            {
                System.out.println(ie.getMessage());
                try
                {
                    JRunCommandLineInstaller.getUserResponse("RETURN to exit");
                }
                catch (IOException ioe)
                {
                }
                System.exit(1);
            }
            try
            {
                JRunCommandLineInstaller.getUserResponse("RETURN to exit");
            }
            catch (IOException ioe)
            {
            }
            System.exit(0);
        }

    }

    /**
     * type is "Native" or "Java" once showConnectorTypeMenu succeeds; platform and version stay
     * null for Java.
     */
    class NSAPI
    {
        String type;
        String version;
        String platform;
        String dir;


        /**
         * Requires a directory containing config/obj.conf. For example, "/srv/https-a/" is trimmed
         * to "/srv/https-a" and accepted if /srv/https-a/config/obj.conf exists.
         */
        public boolean showDirectory()
        throws IOException
        {
            System.out.println("");
            String tmpString = JRunCommandLineInstaller.getUserResponse("Enter the full path to https or httpd directory: ");
            File dirTmp;

            if ((null == tmpString) || tmpString.equals(""))
            {
                showError();

                return false;
            }
            else
            {
                tmpString = tmpString.replace('\\', File.separatorChar);
                tmpString = tmpString.replace('/', File.separatorChar);
                if (tmpString.endsWith(File.separator))
                {
                    tmpString = tmpString.substring(0, tmpString.length() - 1);
                }
                dirTmp = new File(tmpString);

                File tmpFile = new File(tmpString + File.separator + "config" + File.separator + "obj.conf");

                if (dirTmp.isDirectory() && tmpFile.exists())
                {
                    dir = tmpString;

                    return true;
                }
            }

            System.out.println("The directory is not valid.");

            return false;
        }

        /**
         * Reads type, so showConnectorTypeMenu must already have succeeded. For Java it returns
         * true at once; otherwise answers 1 to 6 each select one platform string.
         */
        public boolean showPlatform()
        throws IOException
        {
            if (type.equals("Java"))
                return true;

            System.out.println("");
            System.out.println("\t1 - sparc-solaris");
            System.out.println("\t2 - intel-win");
            System.out.println("\t3 - netware");
            System.out.println("\t4 - pa_risc-hpux");
            System.out.println("\t5 - alpha-win");
            System.out.println("\t6 - alpha-osf1");
            System.out.println("");

            String response = JRunCommandLineInstaller.getUserResponse("Select your platform: ");

            if ((null == response) ||
                    response.equals("") ||
                    (!response.equals("1") && !response.equals("2") && !response.equals("3") &&
                     !response.equals("4") && !response.equals("5") && !response.equals("6")))
            {
                showError();

                return false;
            }

            if (response.equals("1"))
            {
                platform = "sparc-solaris";
            }
            else if (response.equals("2"))
            {
                platform = "intel-win";
            }
            else if (response.equals("3"))
            {
                platform = "netware";
            }
            else if (response.equals("4"))
            {
                platform = "pa_risc-hpux";
            }
            else if (response.equals("5"))
            {
                platform = "alpha-win";
            }
            else if (response.equals("6"))
            {
                platform = "alpha-osf1";
            }

            return true;
        }

        /**
         * Skipped for Java; otherwise menu answer 1 maps to version code 20, 2 to 30 and 3 to 35.
         */
        public boolean showVersion()
        throws IOException
        {
            if (type.equals("Java"))
                return true;

            System.out.println("");
            System.out.println("\t1 - 2.0");
            System.out.println("\t2 - 3.0");
            System.out.println("\t3 - 3.5/3.6");
            System.out.println("");

            String response = JRunCommandLineInstaller.getUserResponse("Select the Netscape Server version: ");

            if ((null == response) || response.equals("") ||
                    (!response.equals("1") && !response.equals("2") && !response.equals("3")))
            {
                showError();

                return false;
            }

            if (response.equals("1"))
            {
                version = "20";
            }
            else if (response.equals("2"))
            {
                version = "30";
            }
            else if (response.equals("3"))
            {
                version = "35";
            }

            return true;
        }

        /**
         * dir is the server instance directory, and its parent becomes the installer's root; for
         * example, /srv/ns/https-a gives /srv/ns. Any exception prints a message, waits for RETURN
         * and exits with status 1, while success exits with status 0.
         */
        public void install(OrderedProperties props)
        {
            File f = new File(dir);
            // Making the path absolute first ensures getParent finds a parent even when a bare
            // relative name was typed.
            String dirTmp = f.getAbsolutePath();
            File dirPath = new File(dirTmp);
            String path = dirPath.getParent();

            try
            {
                NESConnectorInstaller ci = new NESConnectorInstaller(path);
                ci.setServerObjConf(dirTmp);
                ci.setJRunDir(jrundir);
                ci.install(props);
                System.out.println("Connector configuration was successful.");
            }
            catch (InstallationException ie)
            {
                System.out.println(ie.getMessage());
                try
                {
                    JRunCommandLineInstaller.getUserResponse("");
                }
                catch (IOException ioe)
                {
                }
                System.exit(1);
            }
            catch (Exception ex)
            {
                System.out.println("Connector configuration was not successful.");
                ex.printStackTrace();
                try
                {
                    JRunCommandLineInstaller.getUserResponse("");
                }
                catch (IOException ioe)
                {
                }
                System.exit(1);
            }

            try
            {
                JRunCommandLineInstaller.getUserResponse("RETURN to exit");
            }
            catch (IOException ioe)
            {
            }
            System.exit(0);
        }

        /**
         * Starts from NESConnectorInstaller.DEFAULTS and always adds jse, jsm and both proxy
         * values, even if they are empty. A Java type adds nothing more, while a native type also
         * adds platform and version.
         */
        public void configure()
        {
            OrderedProperties props = new OrderedProperties(NESConnectorInstaller.DEFAULTS);

            props.put("jse", jse);
            props.put("jsm", jsm);
            props.put("proxyport", proxyport);
            props.put("proxyhost", proxyhost);

            // type holds "Java" or "Native", so this case-insensitive test matches only the Java
            // choice.
            if (type.equalsIgnoreCase("java"))
            {
                props.put("type", "java");
                install(props);

                return;
            }

            props.put("type", "native");
            props.put("platform", platform);
            props.put("version", version);

            install(props);
            return;
        }

        /**
         * Answer 1 selects Native and 2 selects Java; anything else shows an error, waits for
         * RETURN and returns false.
         */
        public boolean showConnectorTypeMenu()
        throws IOException
        {
            String response;

            System.out.println("");
            System.out.println("\t1 - Native Connector");
            System.out.println("\t2 - Java Connector");
            System.out.println("");

            response = JRunCommandLineInstaller.getUserResponse("Select a connector type: ");

            if ((null == response) || response.equals("") || (!response.equals("1") && !response.equals("2")))
            {
                System.out.println("Error: An invalid selection was made");
                JRunCommandLineInstaller.getUserResponse("");

                return false;
            }

            type = (response.equals("1")) ? "Native" : "Java" ;

            return true;
        }
    }

    /**
     * Accepts names that start with "jsm-" (case-sensitive), do not end in "-admin" in any case,
     * and are directories. For example, jsm-default passes, but jsm-default-admin and a plain file
     * named jsm-x do not.
     */
    class JSMDirFilter
	implements FilenameFilter
    {
        public boolean accept(File parentDir, String fileName)
        {
            if (fileName.indexOf("jsm-") == 0 && !fileName.toLowerCase().endsWith("-admin"))
            {
                File tmpFile = new File(parentDir.getPath() + File.separator + fileName);

                return tmpFile.isDirectory();
            }

            return false;
        }
    }

    class Apache
    {
        String dir;
        boolean useDSO = false;
        String version = "";

        /**
         * Accepts a directory containing srm.conf; configure later points the installer at
         * httpd.conf in that same directory.
         */
        public boolean showDirectory()
        throws IOException
        {
            System.out.println("");
            String tmpString = JRunCommandLineInstaller.getUserResponse("Enter the full path to the Apache conf directory: ");

            File dirTmp;
            if ((null == tmpString) || tmpString.equals(""))
            {
                showError();

                return false;
            }
            else
            {
                tmpString = tmpString.replace('\\', File.separatorChar);
                tmpString = tmpString.replace('/', File.separatorChar);
                if (tmpString.endsWith(File.separator))
                {
                    tmpString = tmpString.substring(0, tmpString.length() - 1);
                }
                dirTmp = new File(tmpString);

                File tmpFile = new File(tmpString + File.separator + "srm.conf");

                if (dirTmp.isDirectory() && tmpFile.exists())
                {
                    dir = tmpString;

                    return true;
                }
            }

            System.out.println("The directory is not valid.");

            return false;
        }

        /**
         * Option 1 (1.3.1 to 1.3.3) maps to an empty version string, 2 to "134" and 3 to "136";
         * other answers call showError and return false.
         */
        public boolean getVersion()
        throws IOException
        {
            System.out.println("");
            System.out.println("\t1 - 1.3.1 - 1.3.3");
            System.out.println("\t2 - 1.3.4");
            System.out.println("\t3 - 1.3.6");
            System.out.println("");

            String response = JRunCommandLineInstaller.getUserResponse("Select the Apache Server version: ");

            if ((null == response) || response.equals(""))
            {
                showError();

                return false;
            }

            if (response.equals("1"))
            {
                version = "";
            }
            else if (response.equals("2"))
            {
                version = "134";
            }
            else if (response.equals("3"))
            {
                version = "136";
            }
            else
            {
                showError();

                return false;
            }

            return true;
        }

        /**
         * Accepts y, yes, n, no or ? in any case, and the first character then picks the branch,
         * so "Yes" and "y" both set useDSO. An empty answer fails the check before charAt is
         * reached. A ? prints a pointer to the readme and returns false so the question repeats.
         */
        public boolean getUseDSO()
        throws IOException
        {
            String tmpString = JRunCommandLineInstaller.getUserResponse("Do you want to Apache DSO technology? (type '?' for more info): ");

            if (!tmpString.equalsIgnoreCase("y") && !tmpString.equalsIgnoreCase("yes") &&
                    !tmpString.equalsIgnoreCase("n") && !tmpString.equalsIgnoreCase("no") &&
                    !tmpString.equals("?"))
            {
                System.out.println("Please enter yes, no, or '?'.");
                return false;
            }

            switch (Character.toLowerCase(tmpString.charAt(0)))
            {
            case 'n':
                useDSO = false;
                break;
            case 'y':
                useDSO = true;
                break;
            case '?':
                System.out.println("Please see README.apache for more info and a list of supported platforms.");
                return false;

            }
            return true;
        }

        Apache()
        {
        }

        /**
         * The rules path is <jrundir>/jsm-<jsm>/services/<jse>/properties/rules.properties; for
         * example, jsm "default" gives …/jsm-default/services/jse/properties/rules.properties.
         * Here an InstallationException exits with status 0 after showing its message.
         */
        public void configure()
        {
            try
            {
                ApacheConnectorInstaller ci = new ApacheConnectorInstaller(jrundir);
                ci.setConfigFile(new File(dir + File.separator + "httpd.conf"));
                ci.setRulesPath(jrundir + File.separator + "jsm-" + jsm + File.separator +
                                "services" + File.separator + jse + File.separator + "properties" + File.separator +
                                "rules.properties");
                ci.setDSO(useDSO);
                ci.setVersion(version);

                // Starts from ApacheConnectorInstaller.DEFAULTS, and only non-empty proxy answers
                // are added on top.
                OrderedProperties props = new OrderedProperties(ApacheConnectorInstaller.DEFAULTS);
                if (!proxyhost.equals(""))
                    props.put("proxyhost", proxyhost);
                if (!proxyport.equals(""))
                    props.put("proxyport", proxyport);
                ci.install(props);
                System.out.println("Connector configuration was successful.");
            }
            catch (InstallationException ie)
            {
                System.out.println(ie.getMessage());
                try
                {
                    JRunCommandLineInstaller.getUserResponse("RETURN to exit");
                }
                catch (IOException ioe)
                {
                }
                System.exit(0);
            }
            try
            {
                JRunCommandLineInstaller.getUserResponse("RETURN to exit");
            }
            catch (IOException ioe)
            {
            }
            System.exit(0);
        }
    }


    /**
     * Prints the text to standard error and ends the process with status 1.
     */
    private static void error(String text)
    {
        System.err.println(text);
        System.exit(1);
    }

}
