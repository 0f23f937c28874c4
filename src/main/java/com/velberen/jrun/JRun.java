package com.velberen.jrun;

import com.velberen.util.DataStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.SocketException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.SingleThreadModel;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletResponse;

/**
 * JRun Servlet/JSP Engine
 * The JRun class is responsible for loading and invoking servlets.  A JRun object
 * is associated with a single servlet context.
 */
public class JRun
{

	public static boolean DEBUG_MODE =  false;
	private static String rootLoggingPath = null;
	
  private JRunServletLoader servletLoader;
  private JRunServletContext servletContext;
  private Object servletLoaderLock;
  private String[] servletPath;
  protected static JRunSessionContext sessionContext = null;
  private JRunJSPInterface jspServlet = null;

  protected JRunServletPool servletPool = null;

  private JRunProperties props = null;
  private PrintStream stdOutStream, stdErrStream;
  private Hashtable unavailableServlets;
  private SecurityManager securityManager;
  private String loggingPath;

      /**
	* Create a new JRun instance.
	* Output will be sent to stdout.log and stderr.log in the logging directory
	* instead of STDOUT and STDERR.
	* @param propsPath the directory under which the JRun properties file may be found.
	*/
    public JRun(String propsPath)
    {
	this(propsPath, null, null, true);
    }

	/**
	 * Create a new JRun instance.
	 * @param propsPath the directory under which the JRun properties file may be found.
	 * @param redirectOutput if true, output will be sent to stdout.log in the logging directory
	 * instead of STDOUT and to stderr.log instead of STDERR.
	 */
    public JRun(String propsPath, boolean redirectOutput)
    {
	this(propsPath, null, null, redirectOutput);
    }

      /**
       * Create a new JRun instance.
       * @param propsPath the directory under which the JRun properties file may be found.
	 * @param servPath the path used to load servlets.
	 * @param logPath the directory to store log files in.
       */
    public JRun(String propsPath, String servPath, String logPath)
    {
	this(propsPath, servPath, logPath, true);
    }

	/**
	 * Create a new JRun instance.
	 * @param propsPath the directory under which the JRun properties file may be found.
	 * @param servPath the path used to load servlets.
	 * @param logPath the directory to store log files in.
	 * @param redirectOutput if true, output will be sent to stdout.log in the logging directory
	 * instead of STDOUT and to stderr.log instead of STDERR.
	 */
    public JRun(String propsPath, String servPath, String logPath, boolean redirectOutput)
    {
	init(propsPath, servPath, logPath, redirectOutput);
    }

	/**
	 * The order matters here. props must exist before the context, the paths and the pool read it.
	 * The logging path is set before output is redirected, and preloading comes last because it
	 * needs the loader, the lock and the pool.
	 */
	private void init(String propsPath, String servPath, String logPath, boolean redirectOutput)
	{
		props = new JRunProperties(propsPath);
		unavailableServlets = new Hashtable();
		servletContext = new JRunServletContext(this, props);

		if (servPath == null) {
		  servletPath = props.getServletPath();
		}
		else {
		  servletPath = props.getServletPath(servPath);
		}

		if (logPath == null) {
		  loggingPath = props.getLoggingPath();
		}
		else {
		  loggingPath = props.getLoggingPath(logPath);
		}

		synchronized (this) {
			// The first instance to get here fixes the logging path used by the static
			// debugRootLog.
			if (rootLoggingPath == null) {
				rootLoggingPath = loggingPath;
				if (propsPath!=null)
				{
					debugRootLog("JRun Properties Dir: "+propsPath);
				}
			}
		}
		// This replaces System.out and System.err for the whole JVM, appending to the log files. A
		// later instance that also redirects replaces them again.
		if (redirectOutput) {
			synchronized (this) {
				try {
					stdOutStream = new PrintStream(new FileOutputStream(loggingPath + File.separatorChar + "stdout.log", true));
					System.setOut(stdOutStream);
					System.out.println("Log started: " + (new Date()).toString());
					stdErrStream = new PrintStream(new FileOutputStream(loggingPath + File.separatorChar + "stderr.log", true));
					System.setErr(stdErrStream);
					System.err.println("Log started: " + (new Date()).toString());
				} catch (IOException e) {
					debugRootLog("Could not redirect stdout/stderr: " + e.toString());
				}
			}
		}
		servletLoader = new JRunServletLoader(servletPath);
		servletLoaderLock = new Object();
		// The security manager is read once, so a manager installed later is not used by this
		// instance.
		securityManager = System.getSecurityManager();
		synchronized (this) {
			// The session context is static and shared. If creating it fails, the error is logged,
			// the field stays null and the next instance tries again.
			if (sessionContext == null) {
				try {
					sessionContext = new JRunSessionContext(props);
				} catch (Throwable t) {
					debugLog(t, "Creating session context");
				}
			}
		}
		// servletPool is an instance field, so it is always null here and a pool is always
		// created.
		if (servletPool == null) {
			servletPool = new JRunServletPool(props.getSingleThreadPoolSize());
		}
		// A failed preload never stops construction.
		try
		{
			preloadServlets();
		}
		catch (Throwable t)
		{
			debugLog(t,"Preloading servlets");
		}
	}

  /**
   * Each name in the init list is loaded on its own, so one failure does not stop the rest. An
   * UnavailableException marks the servlet so that runServlet refuses it later.
   */
  private void preloadServlets()
  {
    Servlet servlet;
    String servletName;
    String[] initServlets = props.getInitList();

    if (initServlets != null) {
      for (int i = 0; i < initServlets.length; i++) {
	servletName = initServlets[i];
	try {
	  if ((servlet = getServlet(servletName, servletContext)) == null) {
	    eventLog("Could not pre-load servlet '" + servletName + "'.");
	  }
	} catch (UnavailableException e) {
	  unavailableServlets.put(e.getServlet(), e.getMessage());
	  eventLog(e, "Could not pre-load servlet '" + servletName + "'.");
	} catch (Exception e) {
	  eventLog(e, "Could not pre-load servlet '" + servletName + "'.");
	} catch (Throwable t) {
	  eventLog(t, "Could not pre-load servlet '" + servletName + "'.");
	}
      }
    }
  }

  /**
   * Return an enumeration of the names of all the currently loaded servlets.
   */
  public Enumeration getServletNames()
  {
    return servletLoader.getServletsHash().keys();
  }

  /**
   * Log an event with the JRun event logger.
   * @param t the Throwable to log
   * @param event A description of the event that was logged.
   */
  public void eventLog(Throwable t, String event)
  {
    ByteArrayOutputStream baos;
    PrintStream p;
    byte[] b;

    baos = new ByteArrayOutputStream();
    p = new PrintStream(baos);
    t.printStackTrace(p);
    p.close();
    b = baos.toByteArray();
    event = event + "\r\n{ (" + t.getMessage() + ") " + new String(b, 0) + " }\r\n";
    eventLog(event);
  }

  /**
   * Log an event with the JRun event logger.
   * @param event A description of the event that was logged.
   */
  public synchronized void eventLog(String event)
  {
    String realEvent;
    final String now;
    Date d;

    if (props == null) {
      return;
    }

    d = new Date();
    now = d.toString();

    realEvent = now + ": " + event + "\r\n";
    try {
      appendToFile(new File(this.loggingPath + File.separatorChar + "event.log"), realEvent);
    } catch (IOException e) {
    }
  }

  /**
   * When was the servlet with id servletName loaded?
   * @param servletName The hashtable key used to identify the servlet object.
   * @return a Calendar representing the time the servlet was loaded.
   */
  public Calendar getTimeLoaded(final String servletName)
  {
    return servletLoader.getTimeLoaded(servletName);
  }

  protected JRunServletContext getServletContext()
  {
    return servletContext;
  }

  /**
   * What time was the last request made on the servlet with id servletName?
   * @param servletName The hashtable key used to identify the servlet object.
   * @return a Calendar representing the lastRequest time.
   */
  public Calendar getLastRequestTime(final String servletName)
  {
    return servletLoader.getLastRequestTime(servletName);
  }

  /**
   * Get a Enumeration of the class names of all servlets currently loaded.
   * @param ctx The servlet context
   * @return A Enumeration of all currently loaded servlet classes.
   */
  public Enumeration getServletClassNames(ServletContext ctx)
  {
    return servletLoader.getServletClassNames(ctx);
  }


  /**
   * Check class timestamp and reload if needed.  Return servlet object.
   * @param servletName The servlet name to lookup.  May be a class name
   *	or servlet key.
   * @param ctx Servlet context
   * @return The servlet object.
   */
  public Servlet getServlet(String servletName, JRunServletContext ctx) throws ServletException
  {
    // No forced reload here; modified servlets are still reloaded.
    return getServlet(servletName, ctx, false);
  }

  /**
   * This just loads the servlet with the specified name.
   * Checks class timestamp and reload if needed before returning the servlet object.
   * @param servletName The servlet name to lookup.  May be a class name
   *	or servlet key.
   * @param ctx Servlet context
   * @return The servlet object.
   */
  public Servlet getServlet(String servletName, JRunServletContext ctx, boolean forceReload) throws ServletException
  {
    Servlet servlet;
    JRunServletLoader oldLoader;

    // See if the servlet's been modified.  If it has, destroy
    // all servlets and old servlet loader objects and create
    // a new instance.
    try {
      synchronized (servletLoaderLock) {
	if (servletLoader.isClassModified(servletName, ctx) || forceReload) {
	  eventLog("servlet '" + servletName + "' modified, reloading dynamic servlets.");

	  oldLoader = servletLoader;
	  servletLoader = new JRunServletLoader(servletPath);
	  // Servlets are destroyed or moved into the new loader before reset(), so permanent ones are
	  // already in place when preloading starts.
	  destroyAllServlets(oldLoader, servletLoader);
	  reset();
	}
      }
    } catch (Exception e) {
      debugRootLog(e, "getServlet \"" + servletName + "\"");
      return null;
    }

    try {
      servlet = servletLoader.loadServlet(servletName, ctx);
    } catch (Exception e) {
      debugRootLog(e, "getServlet \"" + servletName + "\"");
      return null;
    }

    // If the servlet implements SingleThreadModel, take an
    // instance from the pool.
    if (servlet instanceof SingleThreadModel) {
      // A SingleThreadModel servlet is swapped for a pooled instance, which runServlet hands back
      // to the pool in its finally block.
      servlet = servletPool.getServlet(servletLoader, servletName, ctx);
    }

    return servlet;
  }

  /**
   * Unregister and destroy all servlets.
   */
  public void destroyAll()
  {
    // Sessions are saved before any servlet is destroyed. With no new loader, every servlet is
    // destroyed, and then the redirected streams are closed.
    try {
      // Save the sessions.
      JRunServletRequest.saveSessions();
      
      // Destroy all the servlets.
      destroyAllServlets(servletLoader, null);

      if (stdOutStream != null) {
	stdOutStream.flush();
	stdOutStream.close();
      }
      if (stdErrStream != null) {
	stdErrStream.flush();
	stdErrStream.close();
      }
    } catch (Exception e) {
      System.err.println("DestroyAll:");
      e.printStackTrace();
    }
  }

  /**
   * Set the JSP servlet delegate.
   * @param jspServlet the delegate object which will do all the work.
   */
  public void setJSP(JRunJSPInterface jspServlet)
  {
    this.jspServlet = jspServlet;
  }

  /**
   * Return the delegate object for JSPs.
   */
  public JRunJSPInterface getJSP()
  {
    return jspServlet;
  }

  /**
   * Get a list of all loaded servlets.
   * @return A Enumeration object containing references to the loaded servlet
   * objects.
   */
  public Enumeration getServlets()
  {
    return servletLoader.getServlets();
  }

  public JRunProperties getProps() {
    return props;
  }


  /**
   * Call this method to determine whether we're running in debug mode.
   */
  public static boolean debugMode()
  {
    return DEBUG_MODE;
  }

  /**
   * "rw" creates the file if it is missing. Seeking to the end makes the write an append. Text is
   * encoded with the platform default charset.
   */
  private static void appendToFile(File f, String s) throws IOException
  {
    RandomAccessFile raf;
    raf = new RandomAccessFile(f, "rw");
    raf.seek(raf.length());
    raf.write(s.getBytes());
    raf.close();
  }

  /**
   * Called only after a loader swap, so edits to the init list take effect on reload.
   */
  private void reset()
  {
    props.loadProperties();
    try
    {
			preloadServlets();
    }
    catch (Throwable t)
    {
			debugLog(t,"Preloading servlets");
    }
  }

  /**
   * Removes the servlet with name from servlet cache.
   * @param ctx - The servlet context requesting the unload
   * @param name the name of the servlet to unload
   @throws javax.servlet.ServletException
   */
  public void unloadServlet(ServletContext ctx, String name) throws ServletException
  {
	  servletLoader.unloadServlet(ctx, name);
  }

  /**
   * Run the servlet with the JRunServletRequest and JRunServletResponse
   * objects passed in.
   * @param servletName The servlet name to use.
   * @param req A JRunServletRequest object representing the request.
   * @param res A JRunServletResponse object representing the response.
   */
  public void runServlet(String servletName, JRunServletRequest req, JRunServletResponse res)
  {
    Servlet servlet;
    JRunConnection conn;
    int count, i;
    boolean firstTime = true;
    String thisServlet = null;
    String servletHost;
    JRunServletRequest origReq;
    JRunServletResponse origRes;
    StringTokenizer st;
    JRunChain chain;
    Object outerConn = null;

      conn = res.getConnection();

      // The connection is kept on the thread so that getRealPath can reach it during service().
      // An outer runServlet's connection, as in an include or forward, is put back afterwards.
      if (Thread.currentThread() instanceof DataStore) {
	  outerConn = ((DataStore)Thread.currentThread()).putObject("connection", conn);
      }

      if (servletName == null) {
	servletError(res, conn, "<unknown>", "Servlet name not available");
	return;
      }
    /* do a chain */
    firstTime = true;
    origReq = req;
    origRes = res;
    st = new StringTokenizer(servletName, ",");
    count = st.countTokens();
    chain = new JRunChain();

    // The host is read once from the original request and given to the security manager for every
    // servlet in the chain.
    servletHost = req.getHeader("HOST");

    try {
      for (i = 0; i < count; i++) {

      chain.clearAll();
      chain.addServlet(((String) st.nextElement()).trim());

      res.setChain(chain);
      res.clearHandledChains();

      while ((thisServlet = chain.nextServlet()) != null) {

        if (firstTime) {
          firstTime = false;
        }
        else {
          // After the first servlet, each one reads the request and response produced from the
          // previous response, so output is piped along the chain.
          req = res.getChainedRequest();
          res = res.getChainedResponse();
        }

        // Make sure that the current servlet is referenced.
        req.setResponse(res);
        res.setRequest(req);
        res.setProps(props);
        res.setJRunInstance(this);
        // Only the last servlet sees inChain false: it has to be the last comma entry (i == count
        // - 1) and have nothing left queued. With "a, b" and nothing added, "a" runs with inChain
        // true and "b" with false.
        if ((i == count - 1) && (chain.size() == 0)) {
          res.inChain = false;
        }
        else {
          res.inChain = true;
        }

        if ((servlet = getServlet(thisServlet, servletContext)) == null) {
          // Errors always go to the client's original response, never to a chained one.
          servletError(origRes, conn, thisServlet, "Could not load servlet");
          return;
        }

        try {
          // Unavailability is keyed by servlet instance, as recorded by preloadServlets or by a
          // service() that throws UnavailableException.
          if (unavailableServlets.get(servlet) != null) {
            servletError(origRes, conn, thisServlet, "Servlet has been marked as unavailable at this time.");
            return;
          }
          // Register the current servlet with the security manager
          if (securityManager != null && securityManager instanceof JRunSecurityManager) {
            ((JRunSecurityManager)securityManager).registerServlet(servletHost);
          }

          servletLoader.setLastRequestTime(servletContext, thisServlet);
          servlet.service(req, res);
        } catch (UnavailableException ue) {
          unavailableServlets.put(servlet, ue.getMessage());
          servletError(origRes, conn, thisServlet, ue.toString());
          debugLog(ue, "Running servlet");
          return;
        } catch (SocketException se) {
          // A socket error ends the request with no error page and no log entry. The finally block
          // still runs.
          return;
        } catch (Throwable t) {
          servletError(origRes, conn, thisServlet, t.toString());
          debugLog(t, "Running servlet");
          return;
        } finally {

          // Finish up this request.
          try {
            req.finish();
            res.finish();
          } catch (IOException e) {}

          // Unregister the servlet with the security manager
          if (securityManager != null && securityManager instanceof JRunSecurityManager) {
            ((JRunSecurityManager)securityManager).unregisterServlet();
          }

          // Check the servlet pool.
          if (servlet instanceof SingleThreadModel) {
            servletPool.returnToPool(thisServlet, servlet);
          }
        }
      }
    }
    } catch (Throwable t2) {
      servletError(origRes, conn, thisServlet, t2.toString());
      debugLog(t2, "Running servlet");
    } finally {
      // Every link of a chain has run with the connection on the thread; the outer one goes back.
      if (Thread.currentThread() instanceof DataStore) {
        if (outerConn != null)
          ((DataStore)Thread.currentThread()).putObject("connection", outerConn);
        else
          ((DataStore)Thread.currentThread()).removeObject("connection");
      }
    }
  }

  /**
   * With newLoader null every servlet is destroyed. Otherwise, servlets whose class loader is not
   * a JRunServletLoader, and PermanentServlets, move to newLoader without being destroyed. The
   * pool is emptied either way.
   */
  public void destroyAllServlets(JRunServletLoader sLoader, JRunServletLoader newLoader)
  {
    Hashtable servletsHash;
    Enumeration e;
    Servlet servlet;
    String servletName;

    servletsHash = sLoader.getServletsHash();
    e = servletsHash.keys();
    while (e.hasMoreElements()) {
      servletName = (String)e.nextElement();
      servlet = (Servlet)servletsHash.get(servletName);
      // Servlets not loaded dynamically, and permanent ones, move to the new loader.
      if (newLoader != null && (!(servlet.getClass().getClassLoader() instanceof JRunServletLoader)
          || servlet instanceof PermanentServlet)) {
        newLoader.addServlet(servletName, servlet);
      }
      else {
        servlet.destroy();
      }
    }

    servletPool.destroyAll();
  }

    /**
     * Log an event with the JRun debug logger.
     * @param t the Throwable to log
     * @param event A description of the event that was logged.
     */
    public void debugLog(Throwable t, String event)
    {
	ByteArrayOutputStream baos;
	PrintStream p;
	byte[] b;

	baos = new ByteArrayOutputStream();
	p = new PrintStream(baos);
	t.printStackTrace(p);
	p.close();
	b = baos.toByteArray();
	event = event + "\r\n{ (" + t.getMessage() + ") " + new String(b, 0) + " }\r\n";
	debugLog(event);
    }

    /**
     * Log an event with the JRun debug logger.
     * @param event A description of the event that was logged.
     */
    public synchronized void debugLog(String event)
    {
	String realEvent;
	final String now;
	Date d;

	if (props == null) {
	    return;
	}

	d = new Date();
	now = d.toString();

	realEvent = now + ": " + event + "\r\n";
	try {
	    appendToFile(new File(this.loggingPath + File.separatorChar + "error.log"), realEvent);
	} catch (IOException e) {
	}
    }

  /**
   * Log a Throwable to the global JRun debugging log.
   * @param t the Throwable
   * @param event event
   */
  public static void debugRootLog(Throwable t, String event)
  {
    ByteArrayOutputStream baos;
    PrintStream p;
    byte[] b;

    baos = new ByteArrayOutputStream();
    p = new PrintStream(baos);
    t.printStackTrace(p);
    p.close();
    b = baos.toByteArray();
    event = event + "\r\n{ (" + t.getMessage() + ") " + new String(b, 0) + " }\r\n";
    debugRootLog(event);
  }

  /**
   * Log an event to the global JRun debugging log.
   */
  public static synchronized void debugRootLog(String event)
  {
    String realEvent;
    final String now;
    Date d;
    String logPath;

    logPath = rootLoggingPath;
    if (logPath == null) {
      logPath = "";
    }

    d = new Date();
    now = d.toString();

    realEvent = now + ": " + event + "\r\n";
    try {
      appendToFile(new File(logPath + File.separatorChar + "error.log"), realEvent);
    } catch (IOException e) {
    }
  }

  /**
   * This gives null unless it is called on a DataStore thread while runServlet holds the
   * connection.
   */
  protected String getRealPath(String path) {
    if (!(Thread.currentThread() instanceof DataStore)) {
      return null;
    }
    JRunConnection connection = (JRunConnection)((DataStore)Thread.currentThread()).getObject("connection");
    if (connection == null) {
      return null;
    }

    return connection.getRealPath(path);
  }

  /**
   * The response is set up again on the connection before the 500 is sent. A failed send goes to
   * the event log instead of being thrown.
   */
  private void servletError(JRunServletResponse res, JRunConnection conn, String servletName, String err)
  {
    String msg = "<PRE>\n" +
		 "<B>" + htmlEncode(servletName) + ":</B>\n\n" +
		 htmlEncode(err) + "\n" +
		 "</PRE>\n";
    try {
      res.init(conn);
      res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);
    } catch (IOException e) {
      eventLog(e, servletName + ": " + err);
    }
  }

  /**
   * Null gives null. Otherwise the five HTML-special characters are escaped, for example a<b
   * becomes a&lt;b.
   */
  private static String htmlEncode(String s)
  {
    if (s == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '&': sb.append("&amp;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

}
