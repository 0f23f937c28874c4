package com.velberen.jrun;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

/**
 * JRunServletPool.java
 *
 * This class is used to implement servlet pooling
 *
 */
public class JRunServletPool
{
		private int poolSize;
		private Hashtable servletPools;

    /**
     * Creates a pool set whose per-servlet pools start with the given size.
     */
    public JRunServletPool(int initialPoolSize)
    {
        super();
		poolSize = initialPoolSize;

		// initialize hashtable
		servletPools = new Hashtable();
    }

	/**
	 * Return a servlet instance
	 */
	public synchronized Servlet getServlet(JRunServletLoader servletLoader, String servletName, JRunServletContext context) throws ServletException
	{
		if (servletPools.containsKey(servletName))
		{	JRunServletPoolObject poolObj;

			poolObj = (JRunServletPoolObject)servletPools.get(servletName);

			if (poolObj == null)
			{
								return null;
			}


			return poolObj.getServlet(context);
		}

		JRunServletPoolObject poolObj = new JRunServletPoolObject(servletLoader, servletName, context, poolSize);
		servletPools.put(servletName, poolObj);
		return poolObj.getServlet(context);
	}

	/**
	 * Destroy all Servlets in all servlet pools
	 */
	public synchronized void destroyAll()
	{
		Enumeration vEnum = servletPools.elements();

		// call destroyAll() on all JRunServletPoolObject objects
		while (vEnum.hasMoreElements())
			((JRunServletPoolObject)vEnum.nextElement()).destroyAll();

		// create a new servletPools object
		servletPools = new Hashtable();
	}

	/**
	 * return a servlet to the pool
	 */
	public synchronized void returnToPool(String servletName, Servlet servlet)
	{	JRunServletPoolObject poolObj;

		poolObj = (JRunServletPoolObject)servletPools.get(servletName);
		if (poolObj != null)
			poolObj.returnToPool(servlet);
	}

}
