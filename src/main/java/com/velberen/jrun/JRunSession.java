/*
 * Holds one client session: a synchronized table of named values plus creation and last-access
 * times. Storing or removing a value notifies it through HttpSessionBindingListener. Whole-table
 * passes let the owning context unbind values before serialization, rebind them after loading, and
 * clear them on invalidation. The context field is transient, so after deserialization setContext
 * must be called before invalidate, which casts it to JRunSessionContext and hands the id back to
 * it for removal.
 */
package com.velberen.jrun;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;
import javax.servlet.http.HttpSessionContext;

public class JRunSession implements HttpSession, Serializable {
    private String id;
    private long creationTime;
    private long lastAccessTime;
    private int inactiveInterval;
    private Hashtable sessionData;
    private transient HttpSessionContext context;

    public JRunSession(HttpSessionContext sessionContext, String sessionID) {
        id = sessionID;
        context = sessionContext;
        sessionData = new Hashtable();
        java.util.Date d = new java.util.Date();
        creationTime = d.getTime();
        // Zero marks a session that no request has touched yet; isNew tests for it, and the
        // context's sweep falls back to the creation time while it stays zero.
        lastAccessTime = 0;
    }

    public synchronized String getId() {
        return id;
    }

    public synchronized Object getValue(String name) {
    	return (sessionData.get(name));
    }

    public synchronized long getCreationTime() {
        return creationTime;
    }

    public synchronized long getLastAccessedTime() {
        return lastAccessTime;
    }

    public synchronized void putValue(String name, Object value) {
        // Hashtable rejects null names and values with a NullPointerException. Replacing a value
        // unbinds the old one before binding the new, so putting the same listener twice under one
        // name fires valueUnbound and then valueBound on it.
        Object old = sessionData.put(name, value);
        if ((old != null) && (old instanceof HttpSessionBindingListener)) {
            ((HttpSessionBindingListener)old).valueUnbound(new HttpSessionBindingEvent(this, name));
        }
        if (value instanceof HttpSessionBindingListener) {
            ((HttpSessionBindingListener)value).valueBound(new HttpSessionBindingEvent(this, name));
        }
    }

    public synchronized void removeValue(String name) {
        Object old = sessionData.remove(name);
        if ((old != null) && (old instanceof HttpSessionBindingListener)) {
            ((HttpSessionBindingListener)old).valueUnbound(new HttpSessionBindingEvent(this, name));
        }
    }


    protected synchronized void unbindAll() {
        String name;
        Object value;
        Enumeration names = sessionData.keys();
        while (names.hasMoreElements()) {
            name = (String)names.nextElement();
            // Values stay in the table and only listeners are told; bindAll reverses this after
            // the table is read back from disk.
            value = getValue(name);
            if (value instanceof HttpSessionBindingListener) {
                ((HttpSessionBindingListener)value).valueUnbound(new HttpSessionBindingEvent(this, name));
            }
        }
    }


    protected synchronized void bindAll() {
        String name;
        Object value;
        Enumeration names = sessionData.keys();
        while (names.hasMoreElements()) {
            name = (String)names.nextElement();
            value = getValue(name);
            if (value instanceof HttpSessionBindingListener) {
                ((HttpSessionBindingListener)value).valueBound(new HttpSessionBindingEvent(this, name));
            }
        }
    }

    protected synchronized void removeAll() {
        String name;
        Enumeration names = sessionData.keys();
        while (names.hasMoreElements()) {
            name = (String)names.nextElement();
            // Going through removeValue rather than clearing the table gives each listener its
            // valueUnbound call.
            removeValue(name);
        }
    }

    public synchronized String[] getValueNames() {
        int i = 0;
        // The array is sized before the keys are walked, and both happen under this object's lock,
        // so the count cannot change in between.
        String ret[] = new String[sessionData.size()];
        Enumeration names = sessionData.keys();
        while (names.hasMoreElements()) {
            ret[i++] = new String((String)names.nextElement());
        }
        return ret;
    }

    public synchronized boolean isNew() {
        if (lastAccessTime == 0)
            return true;
        else
            return false;
    }

    protected synchronized void removeNonSerializables() {
    	String name;
        Enumeration names = sessionData.keys();
        while (names.hasMoreElements()) {
            name = (String)names.nextElement();
            // A value that does not implement Serializable would make writing the session table
            // fail, so it is removed, with its listener unbound, before the context saves.
            if (!(sessionData.get(name) instanceof Serializable)) {
            	removeValue(name);
            }
        }
    }

    public void invalidate() {
    	// Not synchronized on the session; removal happens in the context, whose unregisterSession
    	// also calls removeAll on this session.
    	JRunSessionContext jscontext = (JRunSessionContext)context;
    	jscontext.unregisterSession(id);
    }


    public synchronized HttpSessionContext getSessionContext() {
        return context;
    }

    protected synchronized void updateLastAccessTime() {
    	java.util.Date d = new java.util.Date();
        lastAccessTime = d.getTime();
    }

    private synchronized void updateLastAccessTime(long time) {
        lastAccessTime = time;
    }


    protected void setContext(HttpSessionContext context) {
    	this.context = context;
    }
    
    /**
     * Seconds, kept as given, so a long timeout cannot overflow; the context times it in
     * milliseconds.
     */
    public int getMaxInactiveInterval() {
        return inactiveInterval;
    }

    public void setMaxInactiveInterval(int i) {
        inactiveInterval = i;
    }

    public Object getAttribute(String name) {
        return getValue(name);
    }

    public void setAttribute(String name, Object value) {
        putValue(name, value);
    }

    public void removeAttribute(String name) {
        removeValue(name);
    }

    public Enumeration getAttributeNames() {
        return new Vector(Arrays.asList(getValueNames())).elements();
    }
}
