package com.velberen.jrun.service.web;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Put into the servlet directory by JRunWebServiceHandlerTest; answers with its "name" parameter. */
public class EchoServlet extends HttpServlet {
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
    res.setContentType("text/plain");
    res.getWriter().print("name=" + req.getParameter("name"));
  }
}
