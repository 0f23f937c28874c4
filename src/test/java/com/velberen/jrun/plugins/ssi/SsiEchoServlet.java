package com.velberen.jrun.plugins.ssi;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Put into the servlet directory by SSIFilterTest; prints its parameters and the taglet body. */
public class SsiEchoServlet extends HttpServlet {
  protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
    res.getWriter().print("[p=" + req.getParameter("p") + " x=" + req.getParameter("x")
        + " body=" + req.getAttribute("taglet.body.echo") + "]");
  }
}
