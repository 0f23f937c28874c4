/*
 * Checks that the URL rewriting filter at the end of a servlet chain adds the session id to the
 * links of a response. Each request runs against a TestRoot copy whose rules and servlet
 * properties are set before start. A static page goes through the chain "file,urlfilter". A Probe
 * servlet registered as "link" goes through the chain "link,urlfilter", once with no cookie and
 * once with a stale one.
 */
package com.velberen.jrun.plugins.filters;

import static org.junit.Assert.assertEquals;

import com.velberen.TestRoot;
import com.velberen.testservlets.Probe;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class URLRewriterFilterTest {

  @Test
  public void lastLinkOfAChainAddsTheSessionIdToLinks() throws Exception {
    try (TestRoot r = new TestRoot()) {
      // Any request under /rw/ is served by the file servlet, and its output is then passed
      // through the URL filter.
      r.set("services/jse/properties/rules.properties", "/rw/", "file,urlfilter");
      File page = new File(r.jsm, "services/jws/htdocs/rw/p.html");
      page.getParentFile().mkdirs();
      // The tags are written in uppercase, but the expected output has lowercased attribute names
      // and a space before each rewritten '>'. The B tag has no link attribute and passes through
      // untouched.
      Files.write(page.toPath(), ("<FORM action=\"f\"><A HREF=\"a?x=1\" target=\"t\">a</A>"
          + "<AREA href=\"m\"><FRAME src=\"s\"><B>b</B>").getBytes());
      r.addServlet(Probe.class);
      r.set("services/jse/properties/servlets.properties", "servlet.link.code", Probe.class.getName());
      r.set("services/jse/properties/servlets.properties", "servlet.link.args", "op=link");
      r.set("services/jse/properties/rules.properties", "/rs", "link,urlfilter");
      r.start();
      TestRoot.Response res = r.get("/rw/p.html");
      // Keeps the whole "jrunsessionid=value" pair from the cookie header, because that pair is
      // what gets appended to links. For example, "jrunsessionid=abc; path=/" becomes
      // "jrunsessionid=abc".
      String id = res.headers.get("set-cookie").replaceAll("^(jrunsessionid=[^;]*);.*", "$1");
      // A link that already has a query gets the id after "&" ("a?x=1&"); every other link gets it
      // after "?".
      assertEquals("<FORM action=\"f?" + id + "\" ><A href=\"a?x=1&" + id + "\" target=\"t\" >a</A>"
          + "<AREA href=\"m?" + id + "\" ><FRAME src=\"s?" + id + "\" ><B>b</B>", res.body);

      // the session that the first link creates is the one the rewritten links carry
      res = r.get("/rs");
      // Only the id's value is captured here, because the Probe body prints the bare getId()
      // result next to the rewritten link.
      id = res.headers.get("set-cookie").replaceAll("^jrunsessionid=([^;]*);.*", "$1");
      assertEquals("<A href=\"l?jrunsessionid=" + id + "\" >" + id + "</A>", res.body);

      // a stale id from the client gets one fresh session, the same in every link
      res = r.send("GET /rs HTTP/1.0\r\nCookie: jrunsessionid=stale\r\n\r\n");
      // The client sends a stale cookie, and the server answers with a new cookie whose value the
      // body prints.
      id = res.headers.get("set-cookie").replaceAll("^jrunsessionid=([^;]*);.*", "$1");
      // With the stale cookie the link stays a plain "l", while the body still shows the newly set
      // id.
      assertEquals("<A href=\"l\" >" + id + "</A>", res.body);
    }
  }
}
