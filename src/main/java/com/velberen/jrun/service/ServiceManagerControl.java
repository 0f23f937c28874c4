/*
 * Command-line client for a running service manager. It parses -props and -command option pairs
 * and reads jsm.properties from the given directory for the admin port and bind address. It then
 * either sends a shutdown or ping code over TCP or launches a new manager process. Results are
 * printed to standard output, and reaching the end always exits with status 0.
 */
package com.velberen.jrun.service;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Properties;

/**
 * Handles the control communication with the <code>ServiceManager</code>.
 **/

/*
 * -props - directory containing properties
 * -command - command to execute
 *	 valid commands
 *	 shutdown - shutdown the service managers
 *	 ping - ping for connectivity
 *	 startup - start another instance of service manager
 */

public class ServiceManagerControl {
  public static void main(String[] args) throws Exception {
    // Four arguments are needed for the two option pairs; shorter input prints the usage and exits
    // with status 0.
    if (args.length < 4) {
      System.err.println("Usage: <app> -props [properties path] -command [command]");

      System.exit(0);
    }

    Properties options = new Properties();

    if (args.length > 0) {
      Object tempKey;
      Object tempValue;

      // Arguments are taken two at a time, key then value, and the key loses its first character:
      // "-props /x -command ping" yields props=/x and command=ping. A key without a leading dash
      // still loses its first character.
      for (int i = 0; i < args.length; i++) {
        tempKey = args[i];

        if (i + 1 < args.length) {
          tempValue = args[++i];
        } else {
          tempValue = null;
        }

        // a trailing option without a value is ignored
        if (tempValue != null) {
          options.put(((String) tempKey).substring(1), tempValue);
        }
      }
    }

    String propsDir = options.getProperty("props");
    String command = options.getProperty("command");

    if (propsDir == null || command == null) {
      System.err.println("Usage: <app> -props [properties path] -command [command]");

      System.exit(0);
    }

    // load the properties
    // get the default properties
    Properties jsmProps = new Properties();

    try {
      FileInputStream inStream =
        new FileInputStream(propsDir + File.separator + "jsm.properties");

      jsmProps.load(inStream);
      inStream.close();
    } catch (IOException ioe) {
      System.err.println("Could not load property file: " + propsDir + File.separator +
        "jsm.properties");

      System.exit(0);
    }

    int port = 7070;

    // try to get it from jsmProps
    try {
      // Keeps 7070 when admin.port is missing or not a number, matching the default in
      // ServiceManager.
      port = Integer.parseInt(jsmProps.getProperty("admin.port"));
    } catch (Exception e) {
    }

    String bindAddress;

    // A missing address or "*" is replaced with the loopback address, since "*" is not a
    // connectable host.
    if ((bindAddress = jsmProps.getProperty("admin.bindaddress")) == null ||
      bindAddress.equals("*")) {
      bindAddress = "127.0.0.1";
    }


    // figure out what to do...
    if ("shutdown".equals(command)) {
      try {

        Socket s = new Socket(bindAddress, port);

        DataOutputStream out = new DataOutputStream(s.getOutputStream());

        // Written as a four-byte big-endian int, and no reply is read.
        out.writeInt(ServiceManager.SHUTDOWN_CODE);

        out.flush();
        out.close();

        s.close();

        System.out.println("Shutdown command sent.");

      } catch (ConnectException e) {
        System.out.println("Could not connect to ServerManager Control Server: " +
          e.toString());
      }

    } else if ("ping".equals(command)) {

      try {

        Socket s = new Socket(bindAddress, port);

        DataInputStream in = new DataInputStream(s.getInputStream());
        DataOutputStream out = new DataOutputStream(s.getOutputStream());

        out.writeInt(ServiceManager.PING_CODE);
        out.flush();

        // Blocks until the server returns an int; 42 prints 1, and any other value prints 0. Only
        // a refused connection is caught here, so other I/O errors propagate out of main.
        int pong = in.readInt();

        s.close();

        if (pong == 42) {
          // success
          System.out.println(1);
        } else {
          // failure
          System.out.println(0);
        }

        // failure unless otherwise reported
      } catch (ConnectException e) {
        System.out.println(0);
      }
    } else if ("startup".equals(command)) {
      // launch another service manager
      String javaFile = jsmProps.getProperty("javaexe");
      String cpFile =  jsmProps.getProperty("classpath");

      String[] env = {"CLASSPATH="+cpFile};

      // Starts a Java process with only CLASSPATH in its environment and "." as the root path, so
      // the new manager resolves its configuration against the working directory it inherits.
      // Reading the error stream to its end blocks until the child closes that stream.
      Process p1 = Runtime.getRuntime().exec(javaFile + " com.velberen.jrun.service.ServiceManager .", env);

      BufferedReader br = new BufferedReader(new InputStreamReader(p1.getErrorStream()));

      String error = null;

      while ((error = br.readLine()) != null) {
        System.err.println("Error: " + error);
      }

      System.out.println("Startup command sent.");


    } else {
      // not recognized - send an error here
      System.out.println("Command '" + command + "' not currently supported.");
    }

    System.exit(0);
  }
}
