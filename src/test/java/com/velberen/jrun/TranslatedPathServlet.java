package com.velberen.jrun;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Put into servlet directories by VirtualHostTest; answers with its translated path. */
public class TranslatedPathServlet extends HttpServlet {
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
    res.setContentType("text/plain");
    res.getWriter().print(req.getPathTranslated());
  }
}
