/*
 * Runs the HTML tools against real input and compares their exact output with expected text. `out`
 * captures what a tool prints. The tokenizer test feeds its `main` a temporary file. The fetch
 * test writes pages under a test root's web documents, starts the root, and checks two things:
 * `FetchURL`'s printed copy of a page, and the table `HTMLFitting` builds from a nested frameset
 * fetched over HTTP.
 */
package com.velberen.html;

import static org.junit.Assert.assertEquals;

import com.velberen.TestRoot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class HtmlToolsTest {

  /**
   * Points `System.out` at a buffer while `r` runs and puts the old stream back in `finally`, so a
   * runnable that throws cannot leave later tests printing into the buffer. Carriage returns are
   * removed so the expected strings can use bare `\n` on every platform.
   */
  private static String out(Runnable r) {
    PrintStream old = System.out;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    System.setOut(new PrintStream(b, true));
    try {
      r.run();
    } finally {
      System.setOut(old);
    }
    return b.toString().replace("\r", "");
  }

  @Test
  public void tokenizerMainPrintsTokensAndEndsDoctypeAtItsBracket() throws Exception {
    File f = File.createTempFile("tok", ".shtml");
    f.deleteOnExit();
    // The include comment has a `>` inside a quoted attribute. The expected token runs on to the
    // closing `--`, while the DOCTYPE token stops at its own bracket. The newline after the
    // DOCTYPE yields no `text:` line in the expected output.
    Files.write(f.toPath(), "<!DOCTYPE html>\n<b>x</b><!--#include file=\"a>b\" -->\n".getBytes());
    assertEquals("comment: !DOCTYPE html\ntag: b\ntext: x\ntag: /b\ncomment: !--#include file=\"a>b\" --\n",
        out(() -> {
          try {
            // `main` declares checked exceptions that a `Runnable` cannot throw, so they are
            // rethrown unchecked and still fail the test.
            HTMLTokenizer.main(new String[] {f.getPath()});
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
        }));
  }

  @Test
  public void fetchUrlAndHtmlFittingReadTheWebService() throws Exception {
    try (TestRoot r = new TestRoot()) {
      // The outer frameset splits into rows of 30% and 70%. The second row is itself a frameset of
      // 20% and 80% columns. The frame sources cover a sibling name, a subdirectory path and an
      // absolute path.
      write(r, "fit/index.html", "<html><frameset rows=\"30%,70%\"><frame src=\"top.html\">"
          + "<frameset cols=\"20%,80%\"><frame src=\"sub/l.html\"><frame src=\"/fit/r.html\"></frameset></frameset></html>");
      write(r, "fit/top.html", "<html><body>TOP</body></html>");
      write(r, "fit/sub/l.html", "<body>LEFT <img src=\"/i.gif\"><img src=\"p.gif\"></body>");
      write(r, "fit/r.html", "<body>RIGHT<img src=\"a\"></body>");
      r.start();
      String page = "http://127.0.0.1:" + r.webPort + "/fit/index.html";
      // `FetchURL` must print the stored page byte for byte, followed by a single newline.
      assertEquals(r.read("services/jws/htdocs/fit/index.html") + "\n", out(() -> FetchURL.main(new String[] {page})));
      // frame sources and links resolve against their pages; rows take a row each, columns a cell
      // each in one row; the nested table sits in the outer row's cell
      String table = "<TABLE VALIGN=\"top\" CELLSPACING=\"0\" CELLPADDING=\"0\" BORDER=3 >\n";
      String host = "http://127.0.0.1:" + r.webPort;
      // Image sources resolve against the page that holds them. `/i.gif` in `/fit/sub/l.html`
      // becomes host plus `/i.gif`, `p.gif` becomes host plus `/fit/sub/p.gif`, and `a` in
      // `/fit/r.html` becomes host plus `/fit/a`.
      assertEquals(table + "<TR VALIGN=\"top\" HEIGHT=\"30%\" > <!-- Row -->\n<TD>TOP\n\n</TD> </TR> <!--Closing row-->\n"
          + "<TR VALIGN=\"top\" HEIGHT=\"70%\" > <!-- Row -->\n<TD>" + table + "<TR VALIGN=\"top\">\n"
          + "<TD WIDTH=\"20%\" > <!-- Column -->\nLEFT <img src=\"" + host + "/i.gif\"><img src=\"" + host + "/fit/sub/p.gif\">\n\n</TD>\n"
          + "<TD WIDTH=\"80%\" > <!-- Column -->\nRIGHT<img src=\"" + host + "/fit/a\">\n\n</TD>\n"
          + "</TR>\n</TABLE>\n</TD> </TR> <!--Closing row-->\n</TABLE>\n",
          HTMLFitting.buildTableFromFrameset(HTMLTools.copyURLToString(page), page).replace("\r", ""));
    }
  }

  /**
   * Pages go under the root's `services/jws/htdocs`, and parent directories such as `fit/sub` are
   * created first.
   */
  private static void write(TestRoot r, String name, String text) throws Exception {
    File f = new File(r.jsm, "services/jws/htdocs/" + name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes());
  }
}
