/*
 * Exercises server-side includes on .shtml pages against one TestRoot shared by the whole class.
 * start() writes every page, include file and property and then starts the server once; stop()
 * closes it after the last test. The pages cover file and virtual includes, the SERVLET tag with a
 * PARAM, and a user taglet named in taglet.properties. They also cover invalid, looping and empty
 * includes, an unclosed tag, and a path translation that must not affect file includes.
 */
package com.velberen.jrun.plugins.ssi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velberen.TestRoot;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SSIFilterTest {
  /**
   * Assigned in start() before any write() call, because write() resolves its paths against r.jsm.
   */
  private static TestRoot r;

  @BeforeClass
  public static void start() throws Exception {
    r = new TestRoot();
    r.addServlet(SsiEchoServlet.class);
    String echo = SsiEchoServlet.class.getName();
    // The taglet name "echo" maps to SsiEchoServlet. So the tag <echo x=1>tb</echo> runs that
    // servlet with the tag's attribute as a parameter and its body in the request attribute.
    write("services/jse/properties/taglet.properties", "echo=" + echo + "\n");
    write("services/jws/htdocs/ssi/page.shtml", "A<!--#include file=\"f.inc\" -->B<!--#include virtual=\"v.inc\" -->C"
        + "<SERVLET CODE=" + echo + "><PARAM NAME=p VALUE=v1></SERVLET>D<echo x=1>tb</echo>E");
    write("services/jws/htdocs/ssi/f.inc", "[file]");
    write("services/jws/htdocs/ssi/v.inc", "[virtual]");
    write("services/jws/htdocs/ssi/up.shtml", "<!--#include file=\"../index.html\" -->");
    write("services/jws/htdocs/ssi/loop.shtml", "<!--#include file=\"loop2.inc\" -->");
    write("services/jws/htdocs/ssi/loop2.inc", "<!--#include file=\"loop.shtml\" -->");
    write("services/jws/htdocs/ssi/bad.shtml", "<!--#include -->");
    // The text ends inside an unclosed SERVLET tag. unclosedTagTextIsWrittenOnce checks what
    // happens to that trailing text.
    write("services/jws/htdocs/ssi/open.shtml", "ab<!--#include file=\"f.inc\" -->mid<SERVLET end");
    // a path translation moves the request's real path of pages under tr/, not the page itself
    write("services/jws/htdocs/ssi/tr/t.shtml", "<!--#include file=\"f.inc\" -->");
    write("services/jws/htdocs/ssi/tr/f.inc", "[tr]");
    // Starts the translation file empty, then adds one rule through the set calls below.
    write("services/jse/properties/pathtrans.properties", "");
    r.set("services/jse/properties/pathtrans.properties", "pathcount", "1");
    // The "from" path is built with File.separator so that it matches the platform's form of the
    // page's real path.
    r.set("services/jse/properties/pathtrans.properties", "path0.from", "htdocs" + File.separator + "ssi" + File.separator + "tr");
    r.set("services/jse/properties/pathtrans.properties", "path0.to", "elsewhere");
    r.start();
  }

  @AfterClass
  public static void stop() throws Exception {
    r.close();
  }

  private static void write(String file, String text) throws Exception {
    // Every path is relative to the copy's root directory r.jsm, and missing parent directories
    // are created first.
    File f = new File(r.jsm, file);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes());
  }

  @Test
  public void shtmlPageRunsIncludesServletTagAndUserTaglet() throws Exception {
    TestRoot.Response res = r.get("/ssi/page.shtml");
    assertEquals(200, res.status);
    // Trace of the expected body: the SERVLET tag passes only its PARAM, giving p=v1 with no x and
    // no body. The taglet passes its attribute x=1 and its body "tb" but no p.
    assertEquals("A[file]B[virtual]C[p=v1 x=null body=null]D[p=null x=1 body=tb]E", res.body);
  }

  @Test
  public void badIncludesGiveTheErrorPage() throws Exception {
    // Each case pairs a page name with text the error page must contain. "up" climbs above its
    // directory, "loop" and loop2.inc include each other, and "bad" names neither a file nor a
    // virtual path.
    String[][] cases = {{"up", "Invalid include file path"}, {"loop", "Looping inclusion"},
        {"bad", "must specify"}};
    for (String[] c : cases) {
      TestRoot.Response res = r.get("/ssi/" + c[0] + ".shtml");
      // The page name is the assertion message, so a failure shows which case broke.
      assertEquals(c[0], 500, res.status);
      assertTrue(res.body, res.body.contains("SSI Parse Error") && res.body.contains(c[1]));
    }
  }

  @Test
  public void unclosedTagTextIsWrittenOnce() throws Exception {
    // The text after the unclosed tag appears exactly once after the processed include.
    assertEquals("ab[file]mid<SERVLET end", r.get("/ssi/open.shtml").body);
  }

  @Test
  public void fileIncludeIgnoresPathTranslation() throws Exception {
    // The include resolves against the page's own directory on disk and yields tr/f.inc's "[tr]",
    // even though path0 moves the request's real path to "elsewhere".
    assertEquals("[tr]", r.get("/ssi/tr/t.shtml").body);
  }
}
