/*
 * Runs the NT service wizard window against a TestRoot whose bin directory holds a copied jsm.exe
 * that logs its arguments. The install and remove calls are checked through that log.
 */
package com.velberen.jrun.install;

import static com.velberen.Gui.answer;
import static com.velberen.Gui.click;
import static com.velberen.Gui.tick;
import static com.velberen.Gui.type;
import static org.junit.Assert.assertEquals;

import com.velberen.Gui;
import com.velberen.TestRoot;

import java.io.File;

import org.junit.After;
import org.junit.Test;

public class JSMServiceWizardGUITest {

  @After
  public void close() throws Exception {
    Gui.closeAll();
  }

  /** A wrong root first, then register and remove jsm-default through the bin/jsm.exe stand-in. */
  @Test
  public void registerAndRemove() throws Exception {
    try (TestRoot r = new TestRoot()) {
      // stubs/bin supplies the bin/jsm.exe that the wizard calls, and each call's arguments land
      // in bin/jsm.exe.log.
      Typed.copy(new File("stubs/bin"), new File(r.dir, "bin"));
      Gui.edt(() -> JSMServiceWizardGUI.main(new String[] {r.dir + "/none"}));
      JSMServiceWizardGUI g = (JSMServiceWizardGUI) JRunSetupGUI.parentFrame;
      click(g.next);
      click(g.next);
      answer(g, "An invalid directory was entered", "Ok");
      type(g.installDirInput, r.dir.getPath());
      click(g.next);
      click(g.next);
      answer(g, "jsm-default installed as NT service", "Ok");
      tick(g, "Remove");
      click(g.next);
      answer(g, "jsm-default NT service removed", "Ok");
      assertEquals("Finish", g.cancel.getLabel());
      // Two -r default calls surround the -i call, so the install step issues a remove before it
      // registers the JSM path.
      assertEquals("-r default\n-i default " + r.jsm + "\n-r default\n", r.read("../bin/jsm.exe.log"));
    }
  }
}
