/*
 * Boots a long-running process from a root directory given as the first argument: it reads
 * jsm.properties, checks license keys, counts sibling installations, then instantiates,
 * initializes and starts each configured service class. After starting an admin control server on
 * its own thread, main polls the shared volatile active flag every 250 ms. Once shutdown() clears
 * the flag, main stops the control server and then each started service in start order before
 * exiting. All state is static and set by main, so main must run first; log() appends to the
 * logFile that main assigns before its first log call.
 */
package com.velberen.jrun.service;

import com.velberen.jrun.JRunSecurityManager;
import com.velberen.license.LSLicenseManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The ServiceManager is the 'main' class of the
 * JRun Service Manager (JSM).  It loads, configures, initializes, starts, and
 * shuts down other services.
 **/
public class ServiceManager {
  // load message properties
  private static final String RSTRING_FILE = "com.velberen.jrun.JRunStrings";

  /**
   * Loaded when the class initializes, and VersionString below reads two keys from it, so a
   * missing bundle or key fails class loading itself.
   */
  private static ResourceBundle rStrings = ResourceBundle.getBundle(RSTRING_FILE);

  // whether the jsm is active
  private static volatile boolean active = false;

  // jsm properties
  private static Properties jsmProps;

  // services properties
  private static Properties serviceProps;

  // list of services
  private static Vector serviceList;

  // event log file
  private static File logFile;

  // Security manager, if any
  private static SecurityManager securityManager;

  // flag that enforces how many JSM instances can run, -1 unlimited
  private static int JSMInstanceCount = 1;

  // flag determines if we can do unlimited services
  private static boolean JSMUnlimitedServices = true;

  // flag determines if we can do unlimited concurrency
  private static boolean JSMUnlimitedConcurrecy = false;

  /**
   * Request code the control client writes as a four-byte int; that client counts a reply of 42 as
   * success.
   */
  public final static int PING_CODE = 3;

  public final static int SHUTDOWN_CODE = 158342945;

  /**
   * The major and minor version are passed with every license key to the license check.
   */
  public final static int JSM_MAJOR_VERSION = 1;

  public final static int JSM_MINOR_VERSION = 0;

  public final static String VersionString = rStrings.getString("jrun.version") +
    " build " + rStrings.getString("jrun.build");


  // shutdown the jsm
  public static void shutdown() {
    // Only clears the flag; main's polling loop notices the change within about 250 ms and carries
    // out the actual stop sequence.
    active = false;
  }

  /**
   * Logs the given message to the log
   **/
  public static void log(String s) {
    log(s, false);
  }

  /**
   * When polite is true the message is also echoed to standard output. Each entry is prefixed with
   * the current date in brackets and ended with CRLF. If appending throws an IOException, the
   * message goes to standard error instead.
   */
  public static void log(String s, boolean polite) {
    if (polite) {
      System.out.println(s);
    }

    try {
      appendToFile(logFile, "[" + new Date() + "] " + s + "\r\n");
    } catch (IOException e) {
      System.err.println(s);
    }

  }

  /**
   * A limit of -1 means unlimited and returns true at once. Otherwise it counts the entries
   * directly under the canonical root that contain properties/services.properties and fails when
   * more than instanceCount are found. For example, with a limit of 5 and six such directories,
   * count is 6 and the result is false. Any exception is printed and treated as failure, including
   * a NullPointerException when list() returns null for a root that is not a directory.
   */
  private static boolean enforceInstances(String jsmRoot, int instanceCount) {
    if (instanceCount == -1) {
      return true;
    }

    if (jsmRoot == null) {
      System.err.println("Did not find 'jrun.rootdir' entry in 'jsm.properties'.");

      return false;
    }


    try {
      // expand the jsmRoot dir
      jsmRoot = (new File(jsmRoot)).getCanonicalPath();

      if (jsmRoot == null) {
        System.err.println("Could not access JRun root directory, ensure the correct");
        System.err.println("'jrun.rootdir' setting in the 'jsm.properties' file.");

        return false;
      }

      String[] files = new File(jsmRoot).list();
      String servicesFile;
      int count = 0;

      for (int i = 0; i < files.length; i++) {
        servicesFile = jsmRoot + File.separator + files[i] + File.separator +
          "properties" + File.separator + "services.properties";

        if ((new File(servicesFile)).exists()) {
          count++;
        }
      }

      if (count > instanceCount) {
        return false;
      } else {
        return true;
      }


    } catch (Exception e) {
      System.err.println("enforceInstances: " + e.toString());

      return false;
    }
  }

  /**
   * Looks for license.properties under root/properties, falling back to root/../properties when
   * the first is absent. It reads the key stored under the lower-cased product name, so "JSM.UL"
   * looks up "jsm.ul". An unreadable file or missing key yields false. Otherwise the returned
   * Throwable decides: null means valid, and anything else is logged and rejected.
   */
  private static boolean checkLicense(String jsmRoot, String product) {
    String propsFile = jsmRoot + File.separator +
      "properties" + File.separator + "license.properties";

    String propsFile2 = jsmRoot + File.separator + ".." + File.separator +
      "properties" + File.separator + "license.properties";


    String key = null;

    File file = null;

    try {
      file = new File(propsFile);

      if (!file.exists()) {
        file = new File(propsFile2);
      }
    } catch (Exception e) {
      file = null;
    }

    Properties props = new Properties();

    FileInputStream inStream;

    try {
      if (file != null) {
        inStream = new FileInputStream(file);

        props.load(inStream);

        try {
          inStream.close();
        } catch (IOException ioe0) {
        }

        key = props.getProperty(product.toLowerCase());
      }
    } catch (Exception e) {
      log(e.toString());
    }

    if (key == null) {
      return false;
    }

    // check it
    Throwable e0 = LSLicenseManager.checkLicense(product,
      JSM_MAJOR_VERSION,
      JSM_MINOR_VERSION,
      key);

    if (e0 != null) {
      log(e0.toString());
      return false;
    } else {
      return true;
    }

  }

  /**
   * Configuration failures exit with status 0; only a failed admin server start exits with status
   * 1.
   */
  public static void main(String[] args) throws Exception {
    // intialize collections
    jsmProps = new Properties();
    serviceProps = new Properties();
    serviceList = new Vector();

    // rough outline
    // load properties file, ensure valid entries
    // load 'services' properties
    // start the configured services
    // start the admin control server
    // listen for shutdown message and complete shutdown


    // services main configuration directory.
    if (args.length == 0) {
      System.out.println("Must specify jsm root path.");
      System.exit(0);
    } else {
      // check it for validity
      if (!(new java.io.File(args[0]).exists())) {
        System.out.println("Did not specify a valid jsm root path.");

        System.exit(0);
      }
    }


    // Every later log() call appends here. The logs directory must already exist, or each log call
    // falls back to standard error.
    logFile = new File(args[0] + File.separator + "logs" +
      File.separator + "event.log");

    // load JSM properties
    try {
      FileInputStream fs = new FileInputStream(args[0] + File.separator +
        "properties" + File.separator + "jsm.properties");
      jsmProps.load(fs);

      fs.close();
    } catch (IOException e) {
      log("Could not load property file: " + args[0] + File.separator +
        "jsm.properties");

      System.exit(0);
    }

    // check for, and attempt to load jsm license file
    // check for unlimited instances
    if (checkLicense(args[0], "JSM.UL")) {
      JSMInstanceCount = -1;
      JSMUnlimitedConcurrecy = true;

      log("Found valid JSM.UL license, enabling unlimited JSM instances, unlimited concurrency.");
    } else if (checkLicense(args[0], "JSM.5")) {
      JSMInstanceCount = 5;
      JSMUnlimitedConcurrecy = true;

      log("Found valid JSM.5 license, enabling unlimited concurrency.");
    } else {
      // default 5
      JSMInstanceCount = 5;
      JSMUnlimitedConcurrecy = false;

      log("Did not find a valid license, disabling unlimited concurrency.");
    }

    // check for valid number of instances
    if (!enforceInstances(jsmProps.getProperty("jrun.rootdir"), JSMInstanceCount)) {
      log("Too many JSM instances found.", true);
      log("Please upgrade your license to support more instances.", true);
      log("Visit http://www.velberen.com/ for more information and pricing.", true);
      System.exit(0);
    }


    try {
      FileInputStream fs = new FileInputStream(args[0] + File.separator +
        "properties" + File.separator + "services.properties");

      serviceProps.load(fs);
      fs.close();
    } catch (IOException e) {
      log("Could not load property file: " + args[0] + File.separator +
        "properties" + File.separator + "services.properties");

      System.exit(0);
    }

    // Stays 7070 when admin.port is absent or not a number; parseInt on a null value also throws
    // and lands in the catch.
    int adminPort = 7070;

    try {
      adminPort = Integer.parseInt(jsmProps.getProperty("admin.port"));
    } catch (Exception e) {
      log("No admin port set, using default: " + adminPort);
    }

    String adminBindAddress = jsmProps.getProperty("admin.bindaddress", "*");

    // Installed before any service class is loaded, so service construction and startup run under
    // the chosen manager.
    setSecurityManager(jsmProps.getProperty("java.securitymanager"),
      args[0] + File.separator + "properties" + File.separator +
      "security.properties");

    System.out.println("JRun " + VersionString + " starting...");
    log("JRun " + VersionString + " starting...");

    PrintStream err = null;
    PrintStream out = null;

    // Boolean.valueOf yields false for an absent property, so redirection is off by default.
    // stderr is redirected before services start, while stdout is redirected only after all of
    // them have reported.
    if (Boolean.valueOf(jsmProps.getProperty("redirect.stderr")).booleanValue()) {
      try {
        err = new PrintStream(new FileOutputStream(args[0] + File.separator +
          "logs" + File.separator + "stderr.log", true));
        System.setErr(err);

        System.out.println("Log started: " + (new Date().toString()));
      } catch (Exception e) {
        log("Could not redirect stderr: " + e.toString());
      }
    }

    // lets get the servers running
    // get servers file
    String serviceFileList = serviceProps.getProperty("services");
    // A missing services entry makes the tokenizer constructor throw, so main ends with an
    // exception before any service starts.
    StringTokenizer st = new StringTokenizer(serviceFileList, ",");

    String serviceDir;
    Properties serviceConfig;
    String theClass;
    String serviceDesc;
    Service service;
    String startupMessage;

    // Each token names a directory under properties/services whose service.properties describes
    // one service. A token whose file cannot be read is logged and skipped. An entry without
    // service.class is skipped without a message.
    while (st.hasMoreTokens()) {
      service = null;

      serviceDir = st.nextToken();

      // create instance of service
      // init service
      // start service

      serviceConfig = new Properties();

      // load the contents of the properties file
      FileInputStream inStream = null;

      try {

        inStream =
          new FileInputStream(args[0] + File.separator + "properties" +
          File.separator + "services" + File.separator + serviceDir +
          File.separator + "service.properties");

        serviceConfig.load(inStream);
      } catch (IOException ioe) {
        // could not load the properties file
        log("Could not load property file: " + args[0] + File.separator +
          "properties" + File.separator + "services" + File.separator +
          serviceDir + File.separator + "service.properties");
        continue;
      } finally {
        try {
          if (inStream != null)
            inStream.close();
        } catch (Exception e) {
          // ignore
        }
      }

      // find the class
      theClass = serviceConfig.getProperty("service.class");

      serviceDesc = serviceConfig.getProperty("service.description");

      if (theClass != null) {
        try {
          // Requires a public no-argument constructor. Any Throwable, including linkage errors, is
          // caught so that one bad class does not stop the remaining services.
          service = (Service) Class.forName(theClass).newInstance();
        } catch (Throwable e) {
          // failed to load service
          log("Could not load service " + theClass + ", " + e.toString());

          service = null;
        }

        if (service != null) {
          try {

            // tell the service where its configuration and root directories are
            if (serviceConfig.getProperty("service.propsdir") == null)
              serviceConfig.put("service.propsdir", args[0] + File.separator +
                "properties");

            if (serviceConfig.getProperty("service.rootdir") == null)
              serviceConfig.put("service.rootdir", args[0] + File.separator +
                "services" + File.separator + serviceDir);

            // A service is added to serviceList only if both init and start succeed, so the
            // shutdown loop stops exactly the services that started.
            service.init(serviceConfig);

            service.doStartService();

            serviceList.addElement(service);

            // A missing service.description prints as the text "null".
            startupMessage = serviceDesc + " " + service.getStartupString();

            System.out.println(startupMessage);
            log(startupMessage);

          } catch (Exception e) {
            System.out.println(serviceDesc + " start error: " + e.toString());
            log(e.toString());
          }
        }
      }
    }

    System.out.println("JRun " + VersionString + " Ready.");
    log("JRun " + VersionString + " Ready.");

    if (Boolean.valueOf(jsmProps.getProperty("redirect.stdout")).booleanValue()) {
      try {
        out = new PrintStream(new FileOutputStream(args[0] + File.separator +
          "logs" + File.separator + "stdout.log", true));
        System.setOut(out);

        System.out.println("Log started: " + (new Date().toString()));
      } catch (Exception e) {
        log("Could not redirect stdout: " + e.toString());
      }
    }


    // start up the admin control server
    // this will get run on a separate thread
    ServerManagerControlServer cs = null;

    try {
      // Failing to create or start the control server aborts with exit status 1 before active is
      // ever set.
      cs = new ServerManagerControlServer(adminPort,
        adminBindAddress);
      
      cs.start();
      
      log("Started ServiceManager admin server.");
    } catch (Exception e) {
      String msg = "Could not start the admin control server on port " + adminPort +
        ", please check settings.";

      System.err.println(msg);
      log(msg);

      System.exit(1);
    }

    try {
      // active is volatile, so a shutdown() call made on the control server's thread is seen by
      // this polling loop.
      active = true;

      // go until told to shutdown
      while (active) {
        Thread.sleep(250);
      }

      // we've been shutdown
      cs.stop();

      log("Stopped ServiceManager admin server.");

      // stop the services out
      Service s;

      // Services stop in the order they were started. An exception from one stop skips the
      // remaining services and goes to the catch below.
      for (int i = 0; i < serviceList.size(); i++) {
        s = (Service) serviceList.elementAt(i);

        s.doStopService();

        log("Stopped service '" + s.getName() + "'.");
      }

    } catch (Exception e) {
      log(e.toString());
    } finally {
      // Any redirected streams are always flushed and closed, and the process exits with status 0,
      // even after a failed stop.
      if (out != null) {
        out.flush();
        out.close();
      }

      if (err != null) {
        err.flush();
        err.close();
      }

      System.exit(0);

    }
  }



  /**
   * Configures the ServiceManager with the given
   * security manager.
   **/
  public static void setSecurityManager(String smc, String propertiesFile) {

    // A blank or missing class name leaves the current security manager untouched, as does any
    // failure to instantiate the class.
    if (smc == null || smc.trim().length() == 0)
      return;

    SecurityManager sm;
    Properties smp = new Properties();

    try {
      sm = (SecurityManager) Class.forName(smc).newInstance();
    } catch (java.lang.Exception e) {
      log("Error loading security manager: " + e.toString());

      return;
    } catch (java.lang.Throwable e) {
      log("Error loading security manager: " + e.toString());

      return;
    }

    // load the properties, too
    FileInputStream fs;

    // A missing or unreadable security properties file is ignored; smp then stays empty and is
    // still passed to init.
    try {
      fs = new FileInputStream(propertiesFile);

      smp.load(fs);

      fs.close();
    } catch (IOException e) {
    }

    // if it's a JRunSecurityManager, initialize it
    if (sm instanceof JRunSecurityManager && smp != null) {
      ((JRunSecurityManager) sm).init(smp);
    }

    try {
      // System.setSecurityManager throws SecurityException when the installed manager forbids
      // replacement; that case is logged and the method returns.
      System.setSecurityManager(sm);
    } catch (Exception e) {
      log("Error setting security manager: " + e.toString());

      return;
    }

    log("Successfully set security manager to '" + smc + "'");
  }

  	/**
  	 * Opens the file read-write, which creates it if absent, then seeks to the end and writes the
  	 * platform-default bytes of value, so each call appends.
  	 */
  	private static void appendToFile(File file, String value) throws IOException {
      RandomAccessFile raf = new RandomAccessFile(file, "rw");
      raf.seek(raf.length());
      raf.write(value.getBytes());
      raf.close();
	}

	/**
	 * Returns the unlimitedConcurrecy.
	 * @return boolean
	 */
	public static boolean isJSMUnlimitedConcurrecy() {
		return JSMUnlimitedConcurrecy;
	}

}
