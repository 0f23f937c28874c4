package com.velberen.jrun.service;

/**
 * ServiceException signifies a problem with the service.
 */
public class ServiceException extends InstantiationException { 

	/**
	 * Instantiate an empty ServiceException
	 */
	public ServiceException() {
		// Extends InstantiationException, so handlers for that type also catch this one.
		super();
	}

	/**
	 * Instantiate a ServiceException with a given string.
	 * @param s Message for Exception
	 */

	public ServiceException(String s) {
		super(s);
		
	}

}
