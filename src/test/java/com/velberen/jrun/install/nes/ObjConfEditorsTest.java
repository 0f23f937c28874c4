/*
 * Tests the two obj.conf editors on a file written into a TemporaryFolder: the native editor
 * through commitNative and the Java editor directly. Each case loads, changes NameTrans, Init or
 * object lines, commits, and compares the whole file text. Any shift in line order, spacing or
 * attribute order therefore fails.
 */
package com.velberen.jrun.install.nes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.velberen.util.OrderedProperties;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ObjConfEditorsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes the text to config/obj.conf under the temporary root, the path the editors reach from
   * the root they are given.
   */
  File obj(String text) throws Exception {
    File f = new File(tmp.getRoot(), "config/obj.conf");
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes());
    return f;
  }

  static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()));
  }

  /** Loads text, sets the jrun NameTrans paths (exclusive or added) and commits; returns the file. */
  String commitNative(String text, boolean exclusive, String paths) throws Exception {
    File f = obj(text);
    // The editor gets only the server root and finds config/obj.conf under it.
    NativeObjConfFileEditor e = new NativeObjConfFileEditor(tmp.getRoot().getPath());
    e.load();
    if (exclusive) {
      e.setNameTransExclusive(paths);
    } else {
      e.setNameTrans(paths);
    }
    // These become Init attributes in put order: shlib on load-modules, and proxyport then
    // rulespath on jruninit.
    OrderedProperties p = new OrderedProperties();
    p.put("shlib", "/j/ns.so");
    p.put("proxyport", "8081");
    p.put("rulespath", "/j/rules");
    e.commit(p);
    return read(f);
  }

  /**
   * Inserted and removed NameTrans lines keep the stored lines of the jrun object and old NameTrans
   * in step, also past an indented closing tag; load-modules goes above jruninit; no Init line is
   * needed before the first object.
   */
  @Test
  public void nativeEditorKeepsLinesInStep() throws Exception {
    // old holds one jrun assign-name NameTrans, which both calls replace, and a document-root line
    // that must stay after the new lines.
    String old = "NameTrans fn=\"assign-name\" name=\"jrun\" from=\"/old*\"\nNameTrans fn=\"document-root\" root=\"/d\"\n";
    String jrun = "<Object name=\"jrun\">\nService fn=\"jrunservice\"\n</Object>\n";
    String init = "Init fn=\"load-modules\" shlib=\"/j/ns.so\" funcs=\"jruninit,jrunfilter,jrunservice\"\n"
        + "Init proxyport=\"8081\" rulespath=\"/j/rules\" fn=\"jruninit\"\n";
    String filter = "<Object name=\"default\">\nNametrans fn=\"jrunfilter\"\n";
    // Here the old jruninit Init with proxyport 1 is dropped. load-modules and the new jruninit
    // follow load-types, jrunfilter opens the default object, /old* becomes /new*, and the
    // indented closing tag stays as written.
    assertEquals("Init fn=\"load-types\"\n" + init + filter + "Nametrans fn=\"assign-name\" name=\"jrun\" from=\"/new*\"\n"
        + "NameTrans fn=\"document-root\" root=\"/d\"\n  </Object>\n" + jrun,
        commitNative("Init fn=\"load-types\"\nInit fn=\"jruninit\" proxyport=\"1\"\n<Object name=\"default\">\n" + old + "  </Object>\n" + jrun, false, "/new"));
    // With exclusive paths "/a,/b", /old* goes and the paths are inserted in reverse, /b* above
    // /a*. With no Init line present, the Init pair goes at the top, above the comment.
    assertEquals(init + "# no Init\n" + filter + "Nametrans fn=\"assign-name\" name=\"jrun\" from=\"/b*\"\n"
        + "Nametrans fn=\"assign-name\" name=\"jrun\" from=\"/a*\"\nNameTrans fn=\"document-root\" root=\"/d\"\n</Object>\n" + jrun,
        commitNative("# no Init\n<Object name=\"default\">\n" + old + "</Object>\n" + jrun, true, "/a,/b"));
  }

  /** An added NameTrans keeps the later stored lines in step; a commit that fails leaves the file. */
  @Test
  public void javaEditorKeepsLinesInStep() throws Exception {
    String head = "Init fn=\"SJavaBootInit\" classpath=\"/c.zip\"\n<Object name=\"default\">\n";
    String tail = "NameTrans name=\"jrun\" from=\"*.jsp\" fn=\"assign-name\"\nNameTrans fn=\"document-root\" root=\"/d\"\n</Object>\n";
    // The file already maps *.jsp to jrun and has a servlets object and a jrun object whose
    // Service line will take the property.
    File f = obj(head + tail + "<Object name=\"servlets\">\nService fn=\"NSServletService\"\n</Object>\n"
        + "<Object name=\"jrun\">\nService fn=\"java-run\"\n</Object>\n");
    ObjConfFileEditor e = new ObjConfFileEditor(tmp.getRoot().getPath());
    e.load();
    e.putJRunNameTrans("/servlet/*");
    e.putJRunNameTrans("*.jsp");
    // Each of the servlets object's three lines gets a leading #.
    e.setCommentNESObj(true);
    // proxyport is appended to the jrun object's Service line as proxyport="9".
    e.putJRunObjectProperty("proxyport", "9");
    e.commit();
    assertEquals(head + "NameTrans name=\"jrun\" from=\"/servlet/*\" fn=\"assign-name\"\n" + tail
        + "#<Object name=\"servlets\">\n#Service fn=\"NSServletService\"\n#</Object>\n"
        + "<Object name=\"jrun\">\nService fn=\"java-run\" proxyport=\"9\"\n</Object>\n", read(f));
    // This Init has no SJavaBootInit classpath attribute, and commit throws NullPointerException
    // on it.
    String noClasspath = "Init fn=\"java-init\"\n<Object name=\"default\">\n</Object>\n";
    obj(noClasspath);
    // A fresh editor loads the new text.
    e = new ObjConfFileEditor(tmp.getRoot().getPath());
    e.load();
    assertThrows(NullPointerException.class, e::commit);
    assertEquals(noClasspath, read(f));
  }
}
