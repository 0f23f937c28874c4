/*
 * Runs the JVM wizard window on a TestRoot with a copied jvm tree. It rejects a non-JSM directory
 * and an unknown java before testing and saving the copied java. It then checks jsm.properties and
 * both jsp.properties files for the java path, the javac compiler line and the tools.jar
 * classpath. It also checks that a .bak keeps the old jsp.properties text.
 */
package com.velberen.jrun.install;

import static com.velberen.Gui.answer;
import static com.velberen.Gui.click;
import static com.velberen.Gui.type;
import static com.velberen.jrun.install.Typed.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velberen.Gui;
import com.velberen.TestRoot;

import java.io.File;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

public class JVMWizardGUITest {

  @After
  public void close() throws Exception {
    Gui.closeAll();
  }

  /**
   * A directory that is no JSM and a JVM that is unknown first, then the 1.2-line stand-in; after
   * the save Back and Next stay off, so it cannot save twice.
   */
  @Test
  public void saveJvm() throws Exception {
    try (TestRoot r = new TestRoot()) {
      Typed.copy(new File("stubs/jvm"), new File(r.dir, "jvm"));
      String jsp = r.read("services/jse/properties/jsp.properties");
      Gui.edt(() -> JVMWizardGUI.main(new String[] {r.dir.getPath()}));
      JVMWizardGUI g = (JVMWizardGUI) JRunSetupGUI.parentFrame;
      click(g.next);
      // main was given the root r.dir rather than a JSM directory, so this Next is rejected.
      click(g.next);
      answer(g, "An invalid directory was entered", "Ok");
      type(g.installDirInput, r.jsm.getPath());
      click(g.next);
      type(g.jvm, r.dir + "/none/java");
      click(g.testbut);
      // A java that does not exist leaves Next disabled, so only a JVM that passed the test can
      // move on.
      assertFalse(g.next.isEnabled());
      String java = r.dir + "/jvm/bin/java";
      type(g.jvm, java);
      click(g.testbut);
      assertTrue(g.testre.getText(), g.testre.getText().startsWith(java + " is Java 1.2 compatible."));
      click(g.next);
      click(g.next);
      // After the save, Back and Next are both off and Cancel reads Finish.
      Gui.edt(() -> assertTrue(g.ta.getText(), !g.back.isEnabled() && !g.next.isEnabled() && g.cancel.getLabel().equals("Finish")));
      Properties jsm = props(r, "properties/jsm.properties");
      // java.args gets -Xmx32m beside the chosen java.
      assertEquals(java + " -Xmx32m", jsm.get("java.exe") + " " + jsm.get("java.args"));
      // tools.jar is placed relative to the java binary's directory, as bin/../lib/tools.jar.
      assertTrue(jsm.getProperty("java.classpath").contains("/jvm/bin/../lib/tools.jar"));
      // The compiler is the java path with c appended; for example, r.dir/jvm/bin/java becomes
      // r.dir/jvm/bin/javac.
      assertEquals(java + "c -nowarn -classpath %c -d %d %f", props(r, "services/jseweb/properties/jsp.properties").get("compiler"));
      assertEquals(java + "c -nowarn -classpath %c -d %d %f", props(r, "services/jse/properties/jsp.properties").get("compiler"));
      // endsWith allows text before the old content: the .bak must end with the jsp.properties
      // read before the wizard ran.
      assertTrue(r.read("services/jse/properties/jsp.properties.bak").endsWith(jsp));
    }
  }
}
