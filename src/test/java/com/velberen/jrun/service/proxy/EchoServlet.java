package com.velberen.jrun.service.proxy;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Answers "METHOD a=VALUE" (and " destroyed" once destroy has run) with an X-Echo header and two X-Twice ones. */
public class EchoServlet extends HttpServlet {
	private boolean destroyed;

	protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
		res.setContentType("text/plain");
		res.setHeader("X-Echo", "yes");
		res.addHeader("X-Twice", "1");
		res.addHeader("X-Twice", "2");
		res.getOutputStream().print(req.getMethod() + " a=" + req.getParameter("a") + (destroyed ? " destroyed" : ""));
	}

	public void destroy() {
		destroyed = true;
	}
}
