package com.velberen.testservlets;

import java.io.IOException;

import javax.servlet.GenericServlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.SingleThreadModel;

/** Put into the servlet directory by JRunServletEngineTest; each answer names the instance that gave it. */
public class Pooled extends GenericServlet implements SingleThreadModel {
  public void service(ServletRequest req, ServletResponse res) throws IOException {
    try {
      Thread.sleep(500);
    } catch (InterruptedException e) {
    }
    res.getWriter().print("pooled " + System.identityHashCode(this));
  }
}
