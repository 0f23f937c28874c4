/*
 * A test servlet whose service method picks one behaviour by "op", taken from the init argument
 * first and otherwise from the request parameter. The "to" parameter names the target for forward,
 * include and redirect encoding. Some ops throw or forward and produce no output of their own. The
 * rest set a content type, get the writer, and write a greeting, fixed text, the upper-cased body,
 * bracketed included output, a session counter, a re-read post size, a session link or results of
 * context calls. An op that matches no branch gets a content type and a writer but no output.
 */
package com.velberen.testservlets;

import com.velberen.jrun.JRunChainedConnection;
import com.velberen.jrun.JRunServletContext;
import com.velberen.jrun.JRunServletRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Put into the servlet directory by JRunServletEngineTest. It does what its "op" init argument,
 * or else its "op" parameter, names.
 */
public class Probe extends HttpServlet {
  public void init() {
    // Logs the greeting init argument, which is "null" when it is not configured.
    log("Probe init " + getInitParameter("greeting"));
  }

  protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // Because the init argument wins, a servlet registered with "op=link" in servlets.properties
    // ignores any op in the request.
    String op = getInitParameter("op") != null ? getInitParameter("op") : req.getParameter("op");
    String to = req.getParameter("to");
    JRunServletContext ctx = (JRunServletContext) getServletContext();
    if (op.equals("throw")) {
      throw new ServletException("<b>bad</b>");
    } else if (op.equals("down")) {
      throw new UnavailableException("down for now");
    } else if (op.equals("forward")) {
      // The return skips setting the content type and getting the writer, since the forward target
      // writes the response.
      ctx.getRequestDispatcher(to).forward(req, res);
      return;
    } else if (op.equals("midnight")) {
      Cookie c = new Cookie("midnight", "1");
      // Computes the seconds left until the next midnight of epoch time. For example, 3600 seconds
      // into the day gives 86400 - 3600 = 82800, and the result always lies between 1 and 86400.
      c.setMaxAge((int) (86400 - System.currentTimeMillis() / 1000 % 86400));
      res.addCookie(c);
    }
    // Set before getWriter so that the type applies to the written body.
    res.setContentType(op.equals("shout") ? "text/x-shout" : "text/plain");
    PrintWriter w = res.getWriter();
    if (op.equals("hello")) {
      w.print("hello " + getInitParameter("greeting") + " a=" + req.getParameter("a") + " id=" + System.identityHashCode(this));
    } else if (op.equals("shout")) {
      w.print("quiet");
    } else if (op.equals("upper")) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      InputStream in = req.getInputStream();
      // Copies the request body byte by byte until read returns -1.
      for (int c; (c = in.read()) != -1; ) {
        b.write(c);
      }
      // real= shows whether the context maps "/" to a real path.
      w.print(b.toString().toUpperCase() + " real=" + (ctx.getRealPath("/") != null));
    } else if (op.equals("include")) {
      w.print("[");
      ctx.getRequestDispatcher(to).include(req, res);
      // The session is requested only after the included output has been written.
      req.getSession(true);
      w.print("] real=" + (ctx.getRealPath("/") != null));
    } else if (op.equals("session")) {
      HttpSession s = req.getSession(true);
      Integer n = (Integer) s.getValue("n");
      // The counter starts at 1 in a new session and rises by one on each request that carries the
      // same session.
      s.putValue("n", n = new Integer(n == null ? 1 : n.intValue() + 1));
      if (req.getParameter("ttl") != null) {
        // An optional ttl parameter sets the max inactive interval, which is printed as max=.
        s.setMaxInactiveInterval(Integer.parseInt(req.getParameter("ttl")));
      }
      // encodeURL shows whether the session id is added to "/s", and encodeRedirectURL does the
      // same for the "to" target.
      w.print("n=" + n + " max=" + s.getMaxInactiveInterval() + " url=" + res.encodeURL("/s"));
      if (to != null) {
        w.print(" redirect=" + res.encodeRedirectURL(to));
      }
    } else if (op.equals("repost")) {
      // Prints the available byte count of the post data that the chained connection reads again.
      w.print(new JRunChainedConnection((JRunServletRequest) req).readPostData().available());
    } else if (op.equals("link")) {
      // The href is a bare "l", left for a following URL filter to rewrite, and the body prints
      // the session id for comparison.
      w.print("<A HREF=\"l\">" + req.getSession(true).getId() + "</A>");
    } else if (op.equals("context")) {
      // The first instance of "greeter" is kept so that it can be compared with the one returned
      // after loadServlet. A ServletException from loadServlet is printed instead of "loaded
      // again", and unloadServlet runs last.
      Object greeter = ctx.getServlet("greeter");
      w.println("loaded=" + (ctx.getTimeLoaded("greeter") != null));
      try {
        ctx.loadServlet("greeter");
        w.println("loaded again");
      } catch (ServletException e) {
        w.println(e.getMessage());
      }
      w.println("same=" + (ctx.getServlet("greeter", true) == greeter));
      ctx.unloadServlet("greeter");
      ctx.log("context marker");
    }
  }
}
