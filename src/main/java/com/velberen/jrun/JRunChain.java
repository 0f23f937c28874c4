/*
 * A first-in, first-out queue of servlet names: addServlet appends, nextServlet takes from the
 * front, and clearAll empties it.
 */
package com.velberen.jrun;

import java.util.Vector;

/**
 * Holds the servlet names of a servlet chain.
 */
class JRunChain
{
	private Vector servletNames = new Vector();

	public void addServlet(String servletName)
	{
		servletNames.addElement(servletName);
	}

	public JRunChain()
	{
	}

	public int size()
	{
		return servletNames.size();
	}

	public String nextServlet()
	{
		String servletName;

		// An empty queue yields null, which ends the caller's loop.
		if (servletNames.size() == 0)
			return null;
		servletName = (String) servletNames.elementAt(0);
		servletNames.removeElementAt(0);
		return servletName;
	}

	public void clearAll()
	{
		servletNames.setSize(0);
	}

}
