package com.velberen.jrun;

import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

/*
 * A pooled servlet object
 */

class JRunServletPoolObject {

	private int poolSize;
	private Vector activeList;
	private Vector inactiveList;
	private String servletName;
	private JRunServletLoader servletLoader;

	/**
	 * Creates the pool and fills it with the initial servlet instances.
	 */
	public JRunServletPoolObject(JRunServletLoader servletLoader, String servletName, JRunServletContext context, int initialPoolSize) {
		this.servletLoader = servletLoader;
		this.servletName = servletName;
		poolSize = initialPoolSize;

		// initialize vectors
		activeList = new Vector(poolSize);
		inactiveList = new Vector(poolSize);

		// fill up inactive vector with servlet instances
		for (int i = 0; i < poolSize; i++) {
			try {
				Servlet s = servletLoader.loadServletInstance(servletName, context);
				inactiveList.addElement(s);
			} catch (ServletException e) {
				System.err.println("Could not create servlet '" + servletName + "' to place in pool: " + e.toString());
			}
		}
	}

	/**
	 * return the number of servlets in the pool
	 */
	public int getPoolCount() {
		return activeList.size() + inactiveList.size();
	}

	/**
	 * private method to return an inactive
	 * servlet object from the pool
	 */
	private Servlet getInactiveServlet() {
		Servlet s;

		// attempt to get inactive servlet
		if (inactiveList.size() == 0) {
			return null;
		}

		try {
			s = (Servlet) inactiveList.lastElement();
			inactiveList.removeElement(s);
			activeList.addElement(s);
		} catch (Exception e) {
			return null;
		}
		return s;
	}

	/**
	 * Method to return a servlet
	 */
	public Servlet getServlet(JRunServletContext context) throws ServletException {
		Servlet s;

		// attempt to get inactive servlet
		s = getInactiveServlet();

		// if null, then the pool needs to be grown
		if (s != null) {
			return s;
		} else {
			Servlet newServlet = servletLoader.loadServletInstance(servletName, context);
			activeList.addElement(newServlet);
			return newServlet;
		}
	}

	/**
	 * Destroy all servlets in this pool
	 */
	public void destroyAll() {
		for (int i = 0; i < activeList.size(); i++)
			((Servlet) activeList.elementAt(i)).destroy();
		for (int j = 0; j < inactiveList.size(); j++)
			((Servlet) inactiveList.elementAt(j)).destroy();

		activeList = new Vector(1);
		inactiveList = new Vector(1);
	}

	/**
	 * Return a servlet to the pool
	 */
	public void returnToPool(Servlet servlet) {
		activeList.removeElement(servlet);
		inactiveList.addElement(servlet);
	}
}
