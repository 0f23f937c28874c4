/*
 * Configures one virtual host with its own servlet and logging directories, plus one path
 * translation. It then checks three things: a plain request translates `/trans` to `/mapped`, a
 * request naming the virtual host gets the same result, and that request is logged in the host's
 * own log directory.
 */
package com.velberen.jrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velberen.TestRoot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class VirtualHostTest {

  @Test
  public void virtualHostUsesItsOwnDirsAndPathsAreTranslated() throws Exception {
    try (TestRoot r = new TestRoot()) {
      String hosts = "services/jse/properties/multihome.properties";
      r.set(hosts, "hostcount", "1");
      r.set(hosts, "host0.name", "vhost.test");
      r.set(hosts, "host0.servletdir", "none,vservlets");
      r.set(hosts, "host0.loggingdir", "vlogs");
      String trans = "services/jse/properties/pathtrans.properties";
      r.set(trans, "pathcount", "1");
      // `/htdocs/trans` maps to `/mapped`, so the extra path `/trans/a.txt` after the servlet name
      // must come back as `/mapped/a.txt`.
      r.set(trans, "path0.from", "/htdocs/trans");
      r.set(trans, "path0.to", "/mapped");
      r.addServlet(TranslatedPathServlet.class);
      File jse = new File(r.jsm, "services/jse");
      String cls = "com/velberen/jrun/TranslatedPathServlet.class";
      new File(jse, "vservlets/com/velberen/jrun").mkdirs();
      new File(jse, "vlogs").mkdir();
      // The virtual host's servlet directory needs its own copy of the class at the same package
      // path.
      Files.copy(new File(jse, "servlets/" + cls).toPath(), new File(jse, "vservlets/" + cls).toPath());
      r.start();
      String uri = "/servlet/" + TranslatedPathServlet.class.getName() + "/trans/a.txt";
      assertEquals("/mapped/a.txt", r.get(uri).body);
      // The Host value differs in letter case and carries a port, yet it must still select
      // `vhost.test`, as the entry in `vlogs/event.log` confirms.
      String res = get(r, uri, "VHost.test:" + r.webPort);
      assertTrue(res, res.startsWith("HTTP/1.1 200 ") && res.endsWith("\r\n\r\n/mapped/a.txt"));
      assertTrue(r.read("services/jse/vlogs/event.log").contains(TranslatedPathServlet.class.getName()));
    }
  }

  /**
   * Uses a raw socket so the Host header can be set. With HTTP/1.0 the server closes the
   * connection, so `transferTo` reads to the end. The 10-second timeout stops a server that never
   * closes from hanging the test. The returned string includes the status line and headers.
   */
  private static String get(TestRoot r, String uri, String host) throws Exception {
    try (Socket s = new Socket("127.0.0.1", r.webPort)) {
      s.setSoTimeout(10000);
      s.getOutputStream().write(("GET " + uri + " HTTP/1.0\r\nHost: " + host + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      s.getInputStream().transferTo(b);
      return b.toString(StandardCharsets.ISO_8859_1);
    }
  }
}
