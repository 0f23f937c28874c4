/*
 * Declares one getter that returns an HttpServletRequest to callers.
 */
package com.velberen.jrun;

import javax.servlet.http.HttpServletRequest;

public interface ServletRequestWrapper
{
	public HttpServletRequest getServletRequest();
}
