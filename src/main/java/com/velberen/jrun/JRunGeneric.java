package com.velberen.jrun;

import com.velberen.jrun.service.proxy.JRunProxyAcceptor;
import com.velberen.jrun.service.proxy.JRunProxyConnection;

import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;

/**
 * Accepts proxy connections and runs each request on a JRun chosen by its Host header.
 */
public class JRunGeneric implements JRunProxyAcceptor {

    private JRun rootJRun;
    private Object jrunPoolLock;
    private Hashtable jrunPool; // Hash of host names and their JRuns
    private String propsDir;
    private static int connCount = 0;

    public synchronized void completeConnection() {
        if (connCount > 0) {
            --connCount;
        }
    }

    /**
     * Handle a connection accepted from the proxy
     */
    public void handleProxyConnection(Socket socket, String headerBlock) throws IOException {
        JRunProxyConnection conn = new JRunProxyConnection(this, socket, headerBlock);
        handleConnection(conn);
    }

    /**
     * The count goes up even when false is returned, so the 11th caller is refused. Every call
     * needs a matching completeConnection to bring the count back down.
     */
    public synchronized boolean readyConnection() {
        if (++connCount > 10) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Determine if the mapRequest(xxx) translates to the same URI, returning false if it does
     */
    public boolean mapRequestCheck(String URI, String host, String serverName) {
        // Returns true only when mapping changes the URI. serverName is passed as mapRequest's
        // queryString argument.
        String newURI = mapRequest(URI, host, serverName)[0];
        return URI.equals(newURI) ? false : true;
    }

    protected JRun getRootJRun() {
        return rootJRun;
    }

    /**
     * Destroy everything held by the root JRun instance
     */
    public void destroyAll() {
        try {
            rootJRun.destroyAll();
        } catch (Exception e) {
            JRun.debugRootLog(e, "DestroyAll()");
        }
    }

    /**
     * Receive an HTTP request and service the servlet, finishing the connection
     * when complete.
     */
    public void handleConnection(JRunConnection conn) {
        JRunServletRequest req = null;
        JRunServletResponse res = null;
        try {
            res = new JRunServletResponse(conn);
            req = new JRunServletRequest(conn);

            String host = conn.getHeaderValue("HOST");
            JRun jrun = getPooledJRun(host);
            jrun.runServlet(conn.getHeaderValue("JRUN_SERVLET"), req, res);
        } catch (Exception e) {
            JRun.debugRootLog(e, "HandleConnection");
        } catch (Throwable t) {
            JRun.debugRootLog(t, "HandleConnection");
        } finally {
            conn.finish();
        }
    }

    /**
     * Map a request into the target path. <p> The String[] returned from this
     * method will have the first element set to the translated path.
     */
    public String[] mapRequest(String request, String host, String queryString) {
        return JRunUtils.mapRequest(rootJRun.getProps(), request, host, queryString);
    }

    /**
     * Initialize JRun using the defaults
     */
    public void init(String propsLocation) {
        init(propsLocation, true);
    }

    /**
     * Initialize JRun with the specified properties
     */
    public void init(String propsLocation, boolean autoApply) {
        // If the root JRun cannot be built, the failure is only logged and rootJRun stays null.
        propsDir = propsLocation;
        jrunPool = new Hashtable();
        jrunPoolLock = new Object();
        try {
            rootJRun = new JRun(propsDir, autoApply);
        } catch (Throwable t) {
            JRun.debugRootLog(t, "Creating root JRun");
        }
    }

    /**
     * Hosts are lowercased, so pool keys ignore case. When no multi servlet path or logging path
     * is configured, the root JRun is used. That fallback is not cached, so the properties are
     * read again for every such request.
     */
    private JRun getPooledJRun(String host) {
        if (host == null) {
            return rootJRun;
        }
        host = host.toLowerCase();
        JRun jrun;
        String servletPath, loggingPath;
        if ((jrun = (JRun) jrunPool.get(host)) == null) {
            synchronized (jrunPoolLock) {
                if ((servletPath = rootJRun.getProps().getMultiServletPath(host)) == null) {
                    jrun = rootJRun;
                } else {
                    if ((loggingPath = rootJRun.getProps().getMultiLoggingPath(host)) == null) {
                        jrun = rootJRun;
                    } else {
                        jrun = new JRun(propsDir, servletPath, loggingPath, false);
                        jrunPool.put(host, jrun);
                    }
                }
            }
        }
        return jrun;
    }
}
