/*
 * Walks the new-JSM wizard window through the root, name and three port cards up to the save card,
 * on a Typed.root() copy. It then checks the jsm-demo directory that the save builds. The save
 * finishes after the click returns, so the test polls the wizard's success flag before it looks at
 * the result.
 */
package com.velberen.jrun.install;

import static com.velberen.Gui.answer;
import static com.velberen.Gui.click;
import static com.velberen.Gui.type;
import static com.velberen.jrun.install.Typed.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velberen.Gui;
import com.velberen.TestRoot;

import java.io.File;

import org.junit.After;
import org.junit.Test;

public class JSMWizardGUITest {

  @After
  public void close() throws Exception {
    Gui.closeAll();
  }

  /** A wrong root first; Back from the summary and Next again shows it once; Next on the save card makes jsm-demo from lib/template. */
  @Test
  public void newJsm() throws Exception {
    try (TestRoot r = Typed.root()) {
      Gui.edt(() -> JSMWizardGUI.main(new String[] {r.dir + "/none"}));
      JSMWizardGUI g = (JSMWizardGUI) JRunSetupGUI.parentFrame;
      click(g.next);
      click(g.next);
      answer(g, "An invalid directory was entered", "Ok");
      type(g.installDirInput, r.dir.getPath());
      click(g.next);
      // The padded name " demo " is trimmed, which gives the directory jsm-demo shown in the
      // summary.
      type(g.newjsm_tf, " demo ");
      click(g.next);
      type(g.adminport_tf, "7071");
      click(g.next);
      type(g.proxyport_tf, "8082");
      click(g.next);
      type(g.webport_tf, "8001");
      click(g.next);
      // Back then Next builds the summary again. A lastIndexOf of 0 proves the New JSM Directory
      // line appears only once, at the start.
      click(g.back);
      click(g.next);
      String summary = g.ta.getText();
      assertEquals(summary, 0, summary.lastIndexOf("New JSM Directory: " + r.dir + "/jsm-demo"));
      click(g.next);
      // The wait is at most 100 × 100 ms = 10 s. If success never turns true, the assertions below
      // fail instead of hanging.
      for (int i = 0; i < 100 && !g.success; i++) Thread.sleep(100);
      // The text and button states are read on the event thread, so they are seen after the
      // wizard's last update.
      Gui.edt(() -> assertTrue(g.ta.getText(), g.ta.getText().endsWith("Done.\n") && g.cancel.getLabel().equals("Finish") && !g.next.isEnabled()));
      // props resolves paths from r.jsm, hence the ../jsm-demo prefix to reach the new sibling
      // directory.
      assertEquals("7071", props(r, "../jsm-demo/properties/jsm.properties").get("admin.port"));
      assertEquals("8082", props(r, "../jsm-demo/properties/services/jcp/endpoint.properties").get("endpoint.main.port"));
      assertEquals("8001", props(r, "../jsm-demo/properties/services/jws/endpoint.properties").get("endpoint.main.port"));
      assertTrue(new File(r.dir, "jsm-demo/services/jws/htdocs/index.html").exists());
    }
  }
}
