/*
 * A security manager whose overridden checks all return without throwing, so every operation they
 * guard is allowed, and checkTopLevelWindow always answers true. It also tracks which servlet each
 * thread runs: registerServlet stores a name under the current thread's name, getCurrentServlet
 * reads it back, and unregisterServlet removes it, so register and unregister must be called on
 * the same thread.
 */
package com.velberen.jrun;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Properties;

/**
 * A permissive JRun security manager that also records which servlet
 * each thread is currently running.
 */
public class JRunSecurityManager extends SecurityManager {
	/**
	 * Keyed by thread name rather than by Thread object, so two threads with the same name share
	 * one entry.
	 */
	protected Hashtable registeredServlets = new Hashtable();

	/**
	 * Set only by init; nothing in this class reads it.
	 */
	protected Properties props;

	public JRunSecurityManager() {
		super();
	}

	public void checkPackageDefinition(String pkg) {
	}

	public void checkAccess(Thread t) {
	}

	public void checkAccess(ThreadGroup g) {
	}

	public void checkPropertiesAccess() {
	}

	public void checkMemberAccess(Class clazz, int which) {
	}

	public void checkSecurityAccess(String target) {
	}

	public void checkListen(int port) {
	}

	public void checkLink(String lib) {
	}

	public void checkConnect(String host, int port) {
	}

	public void checkConnect(String host, int port, Object context) {
	}

	public void checkMulticast(InetAddress maddr) {
	}

	public void checkMulticast(InetAddress maddr, byte ttl) {
	}

	public void checkExit(int status) {
	}

	public void checkDelete(String file) {
	}

	public void checkSetFactory() {
	}

	public void checkAwtEventQueueAccess() {
	}

	public boolean checkTopLevelWindow(Object window) {
		return true;
	}

	public void unregisterServlet() {
		registeredServlets.remove(Thread.currentThread().getName());
	}

	public void registerServlet(String name) {
		if (name == null)
			return;
		// A null name returns early and leaves any earlier entry for this thread in place. Colons
		// become dots, so "a:b" is stored as "a.b".
		if (name.indexOf(":") != -1)
			name = name.replace(':', '.');

		registeredServlets.put(Thread.currentThread().getName(), name);
	}

	public String getCurrentServlet() {
		// Returns null when the current thread has no registered servlet.
		return (String) registeredServlets.get(Thread.currentThread().getName());
	}

	public void checkWrite(FileDescriptor fd) {
	}

	public void checkWrite(String file) {
	}

	public void checkAccept(String host, int port) {
	}

	public void checkExec(String cmd) {
	}

	public void checkRead(FileDescriptor fd) {
	}

	public void checkRead(String file) {
	}

	public void checkRead(String file, Object context) {
	}

	public void checkSystemClipboardAccess() {
	}

	public void checkPackageAccess(String pkg) {
	}

	public void checkCreateClassLoader() {
	}

	public void init(Properties prop) {
		this.props = prop;
	}

	public void checkPropertyAccess(String key) {
	}

	public void checkPropertyAccess(String key, String def) {
	}

	public void checkPrintJobAccess() {
	}

}
