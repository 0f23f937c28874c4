/*
 * Sends HTTP requests through a started test root's web service and checks response bodies,
 * headers, status codes and log files. `start` prepares the shared root: `Probe` and `Pooled` in
 * the servlet directory, three `Probe` aliases with their own init arguments, a preload flag, a
 * path chain, a content-type chain and session settings. All properties are written before
 * `r.start()`. `compileReloaded` rewrites and recompiles one servlet in place so the reload test
 * can swap its code between requests.
 */
package com.velberen.jrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.velberen.TestRoot;
import com.velberen.testservlets.Pooled;
import com.velberen.testservlets.Probe;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

import javax.tools.ToolProvider;

import org.junit.Test;

/** Servlets of the engine run through the web service on a copy of the shipped root. */
public class JRunServletEngineTest {
  /**
   * Calls `Probe` by its class name rather than through an alias, so no alias init arguments
   * apply; that is why the greeting shows as `null` in the assertions.
   */
  private static final String PROBE = "/servlet/" + Probe.class.getName();
  private static final String SERVLETS = "services/jse/properties/servlets.properties";

  /** A root with Probe and Pooled in the servlet directory and Probe aliases configured, started. */
  private static TestRoot start() throws Exception {
    TestRoot r = new TestRoot();
    r.addServlet(Probe.class);
    r.addServlet(Pooled.class);
    // Each pair is an alias name and its init arguments. `greeter` gets `greeting=hi,op=hello`,
    // `upper` gets `op=upper`, and `down` gets `op=down`.
    String[][] aliases = {{"greeter", "greeting=hi,op=hello"}, {"upper", "op=upper"}, {"down", "op=down"}};
    for (String[] a : aliases) {
      r.set(SERVLETS, "servlet." + a[0] + ".code", Probe.class.getName());
      r.set(SERVLETS, "servlet." + a[0] + ".args", a[1]);
    }
    // Preloading runs `greeter`'s init during startup, which the first test detects as `Probe init
    // hi` in `event.log`.
    r.set(SERVLETS, "servlet.greeter.preload", "true");
    // A request for `/chain` runs `greeter` and then `upper`. The uppercased `HELLO HI A=1` shows
    // that the second servlet received the first one's output.
    r.set("services/jse/properties/rules.properties", "/chain", "greeter,upper");
    // Responses typed `text/x-shout` are passed through the `upper` alias, which is why the
    // `op=shout` request comes back uppercased as `QUIET`.
    r.set("services/jse/properties/mimeservlets.properties", "text/x-shout", "upper");
    r.set("services/jse/properties/session.properties", "session.invalidationinterval", "200");
    r.set("services/jse/properties/session.properties", "session.sessionpath", "logs");
    // Session persistence, with the session path under `logs`, is what lets a session survive the
    // stop and start in the session test.
    r.set("services/jse/properties/session.properties", "session.persistence", "true");
    r.start();
    return r;
  }

  private static String get(TestRoot r, String path, String cookie) throws Exception {
    // The cookie header carries the given session id, so the request joins that existing session.
    return r.send("GET " + path + " HTTP/1.0\r\nCookie: jrunsessionid=" + cookie + "\r\n\r\n").body;
  }

  /** Writes Reloaded.java saying what and compiles it into the servlet directory. */
  private static void compileReloaded(TestRoot r, String what) throws Exception {
    // The class file goes straight into the servlet directory the engine loads from, while the
    // source stays in the root's top directory.
    File dir = new File(r.jsm, "services/jse/servlets");
    File src = new File(r.dir, "Reloaded.java");
    Files.write(src.toPath(), ("public class Reloaded extends javax.servlet.GenericServlet {"
        + " public void service(javax.servlet.ServletRequest q, javax.servlet.ServletResponse s) throws java.io.IOException {"
        + " s.getWriter().print(\"" + what + " rules=\" + ((com.velberen.jrun.JRunProperties) getServletContext()"
        + ".getAttribute(\"jrun.props\")).getMappingsCount()); } }").getBytes());
    // The compiler gets the test classpath so that the servlet API and `JRunProperties` resolve; a
    // return value of 0 means it compiled.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
        "-cp", System.getProperty("java.class.path"), "-d", dir.getPath(), src.getPath()));
  }

  @Test
  public void servletsByClassAliasPreloadReloadAndPool() throws Exception {
    try (TestRoot r = start()) {
      assertTrue(r.read("services/jse/logs/event.log").contains("Probe init hi"));
      assertTrue(r.get("/servlet/greeter?a=1").body.startsWith("hello hi a=1 id="));
      // No alias arguments apply here, so the greeting is `null` and `op=hello` comes from the
      // query.
      assertTrue(r.get(PROBE + "?op=hello&a=2").body.startsWith("hello null a=2 id="));

      compileReloaded(r, "v1");
      String v1 = r.get("/servlet/Reloaded").body;
      assertTrue(v1, v1.startsWith("v1 rules="));
      compileReloaded(r, "v2");
      File f = new File(r.jsm, "services/jse/servlets/Reloaded.class");
      // Moving the timestamp forward 5 seconds makes the v2 class look newer even when both
      // compiles land within the same second.
      f.setLastModified(f.lastModified() + 5000);
      // Only the prefix may change. For example, `v1 rules=N` must become `v2 rules=N`, so the
      // reloaded class still finds the same `jrun.props` context attribute.
      assertEquals("v2" + v1.substring(2), r.get("/servlet/Reloaded").body);

      String pooled = "/servlet/" + Pooled.class.getName();
      // One request to `Pooled` runs on another thread while the second is sent from this one; the
      // two bodies must differ.
      CompletableFuture<TestRoot.Response> first = CompletableFuture.supplyAsync(() -> {
        try {
          return r.get(pooled);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
      String second = r.get(pooled).body;
      assertTrue(second, second.startsWith("pooled "));
      assertNotEquals(second, first.get().body);
    }
  }

  @Test
  public void chainsByRuleAndByContentType() throws Exception {
    try (TestRoot r = start()) {
      String chained = r.get("/chain?a=1").body;
      assertTrue(chained, chained.startsWith("HELLO HI A=1 ID=") && chained.endsWith(" real=true"));
      // Form parameters in a POST body reach the chain too. `Content-Length` 7 is the length of
      // `a=1&b=2`.
      String body = r.send("POST /chain HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded\r\n"
          + "Content-Length: 7\r\n\r\na=1&b=2").body;
      assertTrue(body, body.startsWith("HELLO HI A=1 ID="));
      assertEquals("QUIET real=true", r.get(PROBE + "?op=shout").body);
      // A `charset` parameter on the form content type must not stop the 3-byte body `a=3` from
      // being read.
      body = r.send("POST " + PROBE + "?op=hello HTTP/1.0\r\nContent-Type: application/x-www-form-urlencoded; charset=ISO-8859-1\r\n"
          + "Content-Length: 3\r\n\r\na=3").body;
      assertTrue(body, body.startsWith("hello null a=3 id="));
      // The `repost` operation with an empty body answers `0`.
      assertEquals("0", r.send("POST " + PROBE + "?op=repost HTTP/1.0\r\nContent-Length: 0\r\n\r\n").body);
    }
  }

  @Test
  public void includeAndForward() throws Exception {
    try (TestRoot r = start()) {
      TestRoot.Response inc = r.get(PROBE + "?op=include&to=/servlet/greeter&a=1");
      // The included servlet's output appears in brackets inside `Probe`'s own body, and the
      // session cookie still reaches the response.
      assertTrue(inc.body, inc.body.matches("\\[hello hi a=1 id=\\d+\\] real=true"));
      assertTrue(inc.headers.get("set-cookie"), inc.headers.get("set-cookie").startsWith("jrunsessionid="));
      assertTrue(r.get(PROBE + "?op=forward&to=/servlet/greeter&a=2").body.startsWith("hello hi a=2 id="));
    }
  }

  @Test
  public void sessionsByCookieAndUrlExpireAndPersist() throws Exception {
    try (TestRoot r = start()) {
      TestRoot.Response first = r.get(PROBE + "?op=session&to=http://127.0.0.1/a");
      // Keeps the cookie value up to its first `;`, which is the session id.
      String id = first.headers.get("set-cookie").replaceAll("jrunsessionid=([^;]*).*", "$1");
      assertEquals("n=1 max=1800 url=/s?jrunsessionid=" + id + " redirect=http://127.0.0.1/a?jrunsessionid=" + id, first.body);
      // With the id sent as a cookie, URL encoding leaves `/s` unchanged.
      assertEquals("n=2 max=1800 url=/s", get(r, PROBE + "?op=session", id));
      String away = "http://elsewhere.example/127.0.0.1";
      assertEquals("n=3 max=1800 url=/s?jrunsessionid=" + id + " redirect=" + away,
          r.get(PROBE + "?op=session&to=" + away + "&jrunsessionid=" + id).body);
      r.stop();
      // After the restart the persisted session goes on at `n=4`.
      r.start();
      assertEquals("n=4 max=2 url=/s", get(r, PROBE + "?op=session&ttl=2", id));
      // 600 ms is inside the 2-second timeout, so the session stays alive. The following 2600 ms
      // pause exceeds it, and the next request starts over at `n=1`.
      Thread.sleep(600);
      assertEquals("n=5 max=2 url=/s", get(r, PROBE + "?op=session", id));
      Thread.sleep(2600);
      assertEquals("n=1 max=1800 url=/s", get(r, PROBE + "?op=session", id));
      // the expired id is not taken up again, and a timeout of 30 days keeps its seconds
      assertEquals("n=1 max=2592000 url=/s", get(r, PROBE + "?op=session&ttl=2592000", id));
      String midnight = r.get(PROBE + "?op=midnight").headers.get("set-cookie");
      assertTrue(midnight, midnight.contains(" 00:00:0"));
    }
  }

  @Test
  public void datesStayEnglishUnderAnotherLocale() throws Exception {
    // Builds its own root and starts it through `ServiceManagerControl` in a separate JVM whose
    // language is German. The check is that HTTP dates are still written in English.
    try (TestRoot r = new TestRoot()) {
      r.addServlet(Probe.class);
      r.set("properties/jsm.properties", "javaexe", System.getProperty("java.home") + "/bin/java -Duser.language=de");
      r.java("com.velberen.jrun.service.ServiceManagerControl", "-props", "properties", "-command", "startup");
      r.awaitReady();
      // Spaces or dashes are accepted between day, month and year, so the one pattern matches both
      // the `Last-Modified` form and the cookie `expires` form.
      String date = "[A-Z][a-z]{2}, \\d\\d[ -][A-Z][a-z]{2}[ -]\\d{4} \\d\\d:\\d\\d:\\d\\d GMT";
      String modified = r.get("/index.html").headers.get("last-modified");
      assertTrue(modified, modified.matches(date));
      String cookie = r.get(PROBE + "?op=midnight").headers.get("set-cookie");
      assertTrue(cookie, cookie.matches("midnight=1; expires=" + date + ".*"));
    }
  }

  @Test
  public void throwingServletGets500AndUnavailableOneIsMarked() throws Exception {
    try (TestRoot r = start()) {
      TestRoot.Response res = r.get(PROBE + "?op=throw");
      assertEquals(500, res.status);
      // The thrown exception's message `<b>bad</b>` must appear HTML-escaped in the 500 page.
      assertTrue(res.body, res.body.contains("<PRE>\n<B>" + Probe.class.getName() + ":</B>")
          && res.body.contains("&lt;b&gt;bad&lt;/b&gt;"));
      res = r.get("/servlet/down");
      assertEquals(500, res.status);
      assertTrue(res.body, res.body.contains("down for now"));
      // The first request to `down` shows its own unavailability message. The second gets the
      // engine's generic marked-unavailable text, so that state outlives a single request.
      res = r.get("/servlet/down");
      assertEquals(500, res.status);
      assertTrue(res.body, res.body.contains("Servlet has been marked as unavailable at this time."));
    }
  }

  @Test
  public void contextGetsLoadsUnloadsAndLogsServlets() throws Exception {
    try (TestRoot r = start()) {
      String before = r.get("/servlet/greeter").body;
      // The `context` operation reports its steps through the servlet context. Afterwards
      // `greeter` must answer with a different body than before the call.
      assertEquals("loaded=true\nServlet already loaded.\nsame=true\n", r.get(PROBE + "?op=context").body);
      String after = r.get("/servlet/greeter").body;
      assertTrue(after, after.startsWith("hello hi a=null id="));
      assertNotEquals(before, after);
      assertTrue(r.read("services/jse/logs/event.log").contains("context marker"));
    }
  }
}
