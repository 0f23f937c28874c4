/*
 * Tests the web service's request handling over real sockets on a started TestRoot. It covers
 * static files by GET and HEAD, including content type and length, a 404, and the /servlet/
 * invoker running a class from the servlet directory. It also covers a blank line before the
 * request line, a header line without a colon, and the access log written by shutdown.
 */
package com.velberen.jrun.service.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velberen.TestRoot;

import java.net.Socket;

import org.junit.Test;

public class JRunWebServiceHandlerTest {

  @Test
  public void fileServletServesGetAndHeadAnd404() throws Exception {
    try (TestRoot r = new TestRoot()) {
      r.start();
      TestRoot.Response get = r.get("/index.html");
      assertEquals(200, get.status);
      assertEquals("text/html", get.headers.get("content-type"));
      assertEquals(r.read("services/jws/htdocs/index.html"), get.body);
      TestRoot.Response head = r.request("HEAD", "/index.html");
      assertEquals(200, head.status);
      // HEAD reports the same length as the GET body but sends an empty body.
      assertEquals("" + get.body.length(), head.headers.get("content-length"));
      assertEquals("", head.body);
      assertEquals(404, r.get("/missing.html").status);
    }
  }

  @Test
  public void invokerRunsServletFromServletDirectory() throws Exception {
    try (TestRoot r = new TestRoot()) {
      r.addServlet(EchoServlet.class);
      r.start();
      // The invoker takes the fully qualified class name that follows /servlet/.
      TestRoot.Response res = r.get("/servlet/" + EchoServlet.class.getName() + "?name=abc");
      assertEquals(200, res.status);
      assertEquals("name=abc", res.body);
    }
  }

  @Test
  public void strayBlankLineIsSkippedAndBadHeaderLineClosesTheConnection() throws Exception {
    try (TestRoot r = new TestRoot()) {
      r.start();
      // The leading CRLF is skipped, and the request that follows is still answered.
      assertEquals(200, r.send("\r\nGET /index.html HTTP/1.0\r\n\r\n").status);
      try (Socket s = new Socket("127.0.0.1", r.webPort)) {
        s.setSoTimeout(5000);
        s.getOutputStream().write("GET /index.html HTTP/1.0\r\nNoColon\r\n\r\n".getBytes());
        // A header line without a colon makes the server close the connection without a reply, so
        // read returns -1.
        assertEquals(-1, s.getInputStream().read());
      }
    }
  }

  @Test
  public void accessLogHasTheLastRequestsAfterShutdown() throws Exception {
    try (TestRoot r = new TestRoot()) {
      r.start();
      int length = r.get("/index.html").body.length();
      r.get("/missing.html");
      // The log is read only after stop, because both lines are expected once shutdown has
      // completed.
      r.stop();
      String[] lines = r.read("services/jws/logs/access.log").split("\r\n");
      // Two requests give exactly two CRLF-terminated lines.
      assertEquals(2, lines.length);
      // The first line has the client address, empty identity and user fields, a bracketed time,
      // the quoted request line, the status and the body length.
      assertTrue(lines[0], lines[0].startsWith("127.0.0.1 - - [") && lines[0].endsWith("\"GET /index.html HTTP/1.0\" 200 " + length));
      assertTrue(lines[1], lines[1].matches(".*\"GET /missing.html HTTP/1.0\" 404 \\d+"));
    }
  }
}
