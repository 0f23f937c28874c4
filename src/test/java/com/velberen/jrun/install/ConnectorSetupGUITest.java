/*
 * Drives the connector setup wizard through its window on a TestRoot. It configures Apache and
 * then the Netscape native connector in one session and checks the files each one writes. Every
 * step is a click, tick, type or dialog answer made through the Gui helpers. Each assertion reads
 * the card on show or an edited file afterwards. The @After hook closes every window, so a failed
 * step leaves none open for the next test.
 */
package com.velberen.jrun.install;

import static com.velberen.Gui.answer;
import static com.velberen.Gui.click;
import static com.velberen.Gui.tick;
import static com.velberen.Gui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velberen.Gui;
import com.velberen.TestRoot;

import java.io.File;

import org.junit.After;
import org.junit.Test;

public class ConnectorSetupGUITest {

  @After
  public void close() throws Exception {
    Gui.closeAll();
  }

  /** Apache without DSO, then "Configure Another" back to the choice and Netscape native (no version first); jsm.properties stays as it was. */
  @Test
  public void apacheThenNetscape() throws Exception {
    try (TestRoot r = new TestRoot()) {
      File conf = new File(r.dir, "apache/conf");
      File obj = new File(r.dir, "https-web/config/obj.conf");
      Typed.write(new File(conf, "httpd.conf"), "Port 80\n");
      // The existing pfx2dir NameTrans is here so the native connector has a line to comment out,
      // which the final check looks for.
      Typed.write(obj, "Init fn=load-types\n<Object name=\"default\">\nNameTrans fn=pfx2dir from=/servlet dir=/x\n</Object>\n");
      // This copy of jsm.properties is taken before any step, so the last assertion can show that
      // neither connector run rewrites it.
      String jsm = r.read("properties/jsm.properties");
      Gui.edt(() -> ConnectorSetupGUI.main(new String[] {"-jrundir", r.dir.getPath()}));
      // main leaves the wizard frame in the static parentFrame, and the cast gives access to its
      // buttons and card layout.
      JRunSetupGUI g = (JRunSetupGUI) JRunSetupGUI.parentFrame;
      click(g.next);
      click(g.next);
      tick(g, JRunSetupGUI.APACHE);
      click(g.next);
      click(g.next);
      // The path field is looked up on whatever card is current, so this line only works once the
      // wizard has reached the Apache directory card.
      type(Gui.field((java.awt.Container) g.cardLayout.currentComponent()), conf.getPath());
      click(g.next);
      answer(g, "Connector configuration was successful.", "Configure Another");
      assertEquals("choose", g.cardLayout.currentComponentName());
      String httpd = Typed.read(new File(conf, "httpd.conf"));
      // The LoadModule line is written but commented out, because no DSO module was chosen.
      assertTrue(httpd, httpd.contains("JRunConfig ProxyPort 8081\n") && httpd.contains("# LoadModule jrun_module /path/to/mod_jrun.so\n"));

      tick(g, JRunSetupGUI.NSAPI);
      click(g.next);
      click(g.next);
      // The Netscape card takes the server directory two levels above obj.conf, which here is
      // r.dir/https-web.
      type(Gui.field((java.awt.Container) g.cardLayout.currentComponent()), obj.getParentFile().getParent());
      tick(g, "Native");
      click(g.next);
      // Next with Native ticked but no version gives this dialog and keeps the card, so the
      // version can still be ticked.
      answer(g, "A version was not selected.", "Ok");
      tick(g, "3.5/3.6");
      click(g.next);
      answer(g, "Connector configuration was successful.", null);
      String o = Typed.read(obj);
      assertTrue(o, o.contains("libjrun_nsapi35.so") && o.contains("fn=\"jruninit\"") && o.contains("#NameTrans fn=pfx2dir"));
      // The rules path is r.dir plus jsm-default, the JSM directory inside the root.
      assertTrue(o, o.contains(r.dir + "/jsm-default/services/jse/properties/rules.properties"));
      assertEquals(jsm, r.read("properties/jsm.properties"));
    }
  }
}
