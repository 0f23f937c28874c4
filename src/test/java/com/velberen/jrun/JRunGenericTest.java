/*
 * Drives `JRunGeneric` directly, with no network server. A test root with `EchoServlet` installed
 * supplies the properties directory that `init` reads. A hand-built `Connection` plays the
 * connector: it hands in CGI-style request headers and records the status and body the engine
 * writes back.
 */
package com.velberen.jrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velberen.TestRoot;
import com.velberen.jrun.service.web.EchoServlet;
import com.velberen.util.MultiKeyContainer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.junit.Test;

public class JRunGenericTest {
  /** A request as a connector hands it on: CGI-style headers in, status, headers and body out. */
  static class Connection implements JRunConnection {
    /**
     * The same table serves both `getHeaderValue` and `remapURI`, so a remap overwrites the `URI`
     * entry the engine reads.
     */
    final Properties headers = new Properties();
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    String status;

    public void finish() {}
    public String getScheme() { return "http"; }
    /**
     * Every request is given an empty body, which is enough for the GET used here.
     */
    public InputStream readPostData() { return new ByteArrayInputStream(new byte[0]); }
    /**
     * Kept as `code message` text so the test can check that it starts with `200`.
     */
    public void writeStatus(int code, String msg) { status = code + " " + msg; }
    public void writeStatus(String msg) { status = msg; }
    public void remapURI(String uri) { headers.put("URI", uri); }
    public String getHeaderValue(String name) { return headers.getProperty(name); }
    /**
     * `ByteArrayOutputStream.write` takes `int` offsets, so the long values are narrowed; only
     * short test bodies pass through here.
     */
    public void writeClient(byte[] data, long offset, long len) { out.write(data, (int) offset, (int) len); }
    public void writeHeader(MultiKeyContainer m) {}
    public void writeHeader(String header) {}
    public Enumeration getHeaderNames() { return headers.keys(); }
    public String getRealPath(String path) { return path; }
  }

  @Test
  public void aRequestRunsThroughHandleConnectionToAServletAndBack() throws Exception {
    try (TestRoot r = new TestRoot()) {
      File jse = new File(r.jsm, "services/jse");
      // `rootdir` must name this root's own `jse` directory before `init` reads `jrun.properties`.
      r.set("services/jse/properties/jrun.properties", "rootdir", jse.getAbsolutePath());
      r.addServlet(EchoServlet.class);
      JRunGeneric generic = new JRunGeneric();
      generic.init(new File(jse, "properties").getAbsolutePath());

      Connection conn = new Connection();
      conn.headers.put("REQUEST_METHOD", "GET");
      conn.headers.put("URI", "/servlet/com.velberen.jrun.service.web.EchoServlet");
      conn.headers.put("QUERY_STRING", "name=generic");
      conn.headers.put("JRUN_SERVLET", "com.velberen.jrun.service.web.EchoServlet");
      // `EchoServlet` writes the query string back as the body, which is what the next assertions
      // compare.
      generic.handleConnection(conn);

      assertTrue(conn.status, conn.status.startsWith("200"));
      assertEquals("name=generic", conn.out.toString());
    }
  }
}
