/*
 * Keeps every live session in a table keyed by id and runs as a background thread that sweeps out
 * sessions idle longer than their interval. The constructor reads limits from JRunProperties,
 * optionally restores the table from sessions.ser in the session path and rebinds each session's
 * values, then starts the thread. registerSession evicts one session when the table is full.
 * saveSessions stops the sweep and, with persistence on, strips and unbinds values before writing
 * the table back to the same file. Methods that add or remove table entries are synchronized on
 * this object.
 */
package com.velberen.jrun;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class JRunSessionContext extends Thread implements HttpSessionContext {
    private Hashtable sessions;
    private JRunProperties props;
    /**
     * Volatile so that the value set by saveSessions is seen by the sweeping thread.
     */
    private volatile boolean shutdown;
    private boolean persistence;
    private int maxSessions;
    private int invalidationInterval;
    private int invalidationTime;

   protected JRunSessionContext(JRunProperties properties) {
        props = properties;
        shutdown = false;
        maxSessions = (int)props.getMaxSessions();
        persistence = props.getSessionPersistence();
        invalidationInterval =(int)props.getSessionInvalidationInterval();
        invalidationTime = (int)props.getSessionInvalidationTime();

        if (persistence) {
            try {
                FileInputStream in = new FileInputStream(props.getSessionPath() + "/" + "sessions.ser");
                ObjectInputStream ois = new ObjectInputStream(in);
                sessions = (Hashtable)ois.readObject();
                in.close();
                JRunSession session;
                for (Enumeration ssTable = sessions.elements(); ssTable.hasMoreElements(); ) {
                    session = (JRunSession)ssTable.nextElement();
                    session.setContext(this);
                    session.bindAll();
                }
            } catch (Exception e) {
                sessions = new Hashtable();
            }
        } else {
            sessions = new Hashtable();
        }
        try {
            this.start();
        } catch (Exception e) {
            JRun.debugRootLog(e, "Starting session thread");
        }
    }


    protected void updateSessionLastAccessTime(String id) {
        JRunSession session = (JRunSession)getSession(id);
        if (session != null) {
        	session.updateLastAccessTime();
        }
    }

    /**
     * Stops the invalidation thread and, if persistence is on,
     * writes the serializable session data to disk.
     */
    protected void saveSessions() {
    	shutdown = true;
        JRunSession session;
        if (persistence) {
            Enumeration ssTable = sessions.keys();
            while (ssTable.hasMoreElements()) {
	        	session = (JRunSession)getSession((String)ssTable.nextElement());
	        	// Stripping comes before unbinding, so removed values get a single valueUnbound
	        	// from removeValue, and the rest are unbound once while staying in the table to be
	        	// written.
	        	session.removeNonSerializables();
	            session.unbindAll();
            }
            try {
                FileOutputStream outStream = new FileOutputStream(props.getSessionPath() + "/" + "sessions.ser");
                ObjectOutputStream objOutStream = new ObjectOutputStream(outStream);
                objOutStream.writeObject(sessions);
                objOutStream.flush();
                outStream.close();
            } catch (Exception e) {
                JRun.debugRootLog(e, "Could not write sessions");
            }
        } 
    }


    private synchronized void invalidateSessions() {
        JRunSession session;
        long lastAccessTime;
        long invalidationLength;
        long currentTime;
        Enumeration sessionTable = sessions.elements();
        while(sessionTable.hasMoreElements()) {
            session = (JRunSession)sessionTable.nextElement();
            lastAccessTime = session.getLastAccessedTime();
            // For example, with an interval of 1800 seconds and a last access at t, the session
            // expires once the current time passes t + 1800000.
            invalidationLength = session.getMaxInactiveInterval() * 1000L;
            currentTime = (new Date()).getTime();
            // An untouched session is timed from its creation, so one created and never used still
            // expires after its interval.
            if (lastAccessTime == 0)
                lastAccessTime = session.getCreationTime();
            if ((currentTime - invalidationLength) > lastAccessTime) {
                // invalid
                unregisterSession(session.getId());
            }
        }
    }

    public Enumeration getIds() {
        return sessions.keys();
    }


    protected synchronized void registerSession(String sessionID) {
        // Trimming runs before the lookup, so a full table loses a session even when this id is
        // already present.
        if (sessions.size() >= maxSessions) {
            trimOldestSession();
        }
        JRunSession session = (JRunSession)sessions.get(sessionID);
        if ((session == null)) {
            session = new JRunSession(this, sessionID);
            // Integer division turns the configured value into seconds, so 1800000 gives 1800 and
            // anything under 1000 gives 0.
            session.setMaxInactiveInterval(invalidationTime / 1000);
            sessions.put(sessionID, session);
        }
    }

    protected synchronized void unregisterSession(Object sessionID) {
        JRunSession session = (JRunSession)sessions.remove(sessionID);
        if (session != null) {
            session.removeAll();
        }
    }

    public HttpSession getSession(String id) {
        return (HttpSession)(sessions.get(id));
    }


    private synchronized void trimOldestSession() {
        JRunSession session;
        String oldestClientID = null;
        long   oldestEpoch = 0;

        String oldestNewClientID = null;
        long   oldestNewEpoch = 0;
        long epoch;

        Enumeration ssTable = sessions.elements();
        // find the least recently used session and the oldest unused one
        oldestEpoch = (new Date()).getTime();
        epoch = oldestEpoch;
        oldestNewEpoch = oldestEpoch;

        while (ssTable.hasMoreElements()) {
            session = (JRunSession)ssTable.nextElement();
            if (!session.isNew()) {
            	if (session.getLastAccessedTime() < epoch) {
                    oldestClientID = session.getId();
                    epoch = session.getLastAccessedTime();
                }
            } else {
				if (session.getCreationTime() < oldestNewEpoch) {
                	oldestNewClientID = session.getId();
                	oldestNewEpoch = session.getCreationTime();
                }
            }
        }
        
		// prefer removing a used session; fall back to an unused one
		if (oldestClientID != null) {
	    	unregisterSession(oldestClientID);
    	} else {
			if (oldestNewClientID != null) {
				unregisterSession(oldestNewClientID);
			}
		}
    }

    public JRunProperties getProperties() {
        return(props);
    }

    public void run() {
        while (!shutdown) {
        	try { 
        		// Sleeps for invalidationInterval milliseconds before each sweep, so after
        		// saveSessions sets shutdown the thread may stay asleep for up to one more
        		// interval.
        		sleep(invalidationInterval); 
        		if (!shutdown) invalidateSessions(); 
      		} catch (Exception e) {
            	JRun.debugRootLog(e, "Session thread");
	        }
        }
    }
}
