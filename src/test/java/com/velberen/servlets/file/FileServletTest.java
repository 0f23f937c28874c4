/*
 * Drives the file servlet through one started TestRoot with directory browsing on and a 10 byte
 * cache limit. The root URL redirects to the default document, and a directory named without a
 * trailing slash redirects to its slash form. The test also checks GET and HEAD listings, that a
 * 30 byte file is served whole, that a path escaping htdocs gets 403, and that DELETE gets 501.
 */
package com.velberen.servlets.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velberen.TestRoot;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FileServletTest {

  @Test
  public void servesDefaultDocsListingsRedirectsLargeFilesAndRefuses() throws Exception {
    try (TestRoot r = new TestRoot()) {
      r.set("services/jse/properties/files.properties", "browsedirs", "true");
      // The 10 byte limit is below big.txt's 30 bytes, so the last GET checks that a file above
      // the limit still arrives complete.
      r.set("services/jse/properties/files.properties", "cache.maxbytes", "10");
      File sub = new File(r.jsm, "services/jws/htdocs/sub");
      sub.mkdir();
      String big = "0123456789".repeat(3);
      Files.write(new File(sub, "big.txt").toPath(), big.getBytes());
      r.start();
      TestRoot.Response res = r.get("/");
      assertEquals(302, res.status);
      // The Location header holds a path only, not a full URL.
      assertEquals("/index.html", res.headers.get("location"));
      res = r.get("/sub");
      assertEquals(302, res.status);
      assertEquals("/sub/", res.headers.get("location"));
      res = r.get("/sub/");
      assertEquals(200, res.status);
      assertTrue(res.body, res.body.contains("<A HREF=\"big.txt\">big.txt</A>"));
      res = r.request("HEAD", "/sub/");
      assertEquals(200, res.status);
      assertEquals("", res.body);
      assertEquals(big, r.get("/sub/big.txt").body);
      // The ".." segments climb out of htdocs toward the root's properties directory, and the
      // request is refused rather than served.
      assertEquals(403, r.get("/sub/../../../properties/jrun.properties").status);
      assertEquals(501, r.request("DELETE", "/index.html").status);
    }
  }
}
