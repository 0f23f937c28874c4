/*
 * Declares one getter that returns an HttpServletResponse to callers.
 */
package com.velberen.jrun;

import javax.servlet.http.HttpServletResponse;

public interface ServletResponseWrapper
{
	public HttpServletResponse getServletResponse();
}
