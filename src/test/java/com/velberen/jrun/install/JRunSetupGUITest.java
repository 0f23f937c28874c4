package com.velberen.jrun.install;

import static com.velberen.Gui.answer;
import static com.velberen.Gui.click;
import static com.velberen.Gui.tick;
import static com.velberen.Gui.type;
import static com.velberen.jrun.install.Typed.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velberen.Gui;
import com.velberen.TestRoot;

import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/** The setup wizard on a copy of the shipped root, under a display; Finish (System.exit) is never pressed. */
public class JRunSetupGUITest {

  @After
  public void close() throws Exception {
    Gui.closeAll();
  }

  /**
   * Start, root directory (a wrong one first), migration (a directory that is no JRun first: the
   * buttons must come back), licence (a bad key first, then none: the free edition skips the admin
   * card) up to the web server card.
   */
  static JRunSetupGUI upToWebServer(TestRoot r) throws Exception {
    Gui.edt(() -> JRunSetupGUI.main(new String[] {"-jrundir", r.dir.getPath()}));
    JRunSetupGUI g = (JRunSetupGUI) JRunSetupGUI.parentFrame;
    click(g.next);
    type(g.installDirInput, r.dir + "/none");
    click(g.next);
    answer(g, "An invalid directory was entered", "Ok");
    type(g.installDirInput, r.dir.getPath());
    click(g.next);
    type(g.oldJRunDir, r.jsm.getPath());
    click(g.next);
    answer(g, "Invalid JRun directory", "Ok");
    type(g.oldJRunDir, "");
    click(g.next);
    type(g.licenseKeyInput, "no-key");
    click(g.next);
    answer(g, "Please enter a valid JRun license key.", "Ok");
    type(g.licenseKeyInput, "");
    click(g.next);
    assertEquals(JRunSetupGUI.WEB_SERVER_PANEL, g.cardLayout.currentComponentName());
    return g;
  }

  /** A last flag without a value is left out; the connector card shows on a directory without JSMs, with none to choose. */
  @Test
  public void oddArgumentsAndNoJsm() throws Exception {
    File empty = Files.createTempDirectory("nojsm").toFile();
    try {
      Gui.edt(() -> JRunSetupGUI.main(new String[] {"-jrundir", empty.getPath(), "-debug"}));
      JRunSetupGUI g = (JRunSetupGUI) JRunSetupGUI.parentFrame;
      Gui.edt(() -> g.jsmjsePanel.show());
      assertEquals(null, g.jsmjsePanel.getJSM());
    } finally {
      empty.delete();
    }
  }

  @Test
  public void ownWebServer() throws Exception {
    try (TestRoot r = Typed.root()) {
      JRunSetupGUI g = upToWebServer(r);
      tick(g, JRunSetupGUI.JWS_OPTION);
      click(g.next);
      answer(g, "JRun configuration was successful.", null);
      assertEquals("true", props(r, "properties/jsm.properties").getProperty("redirect.stdout"));
      Properties rules = props(r, "services/jse/properties/rules.properties");
      assertEquals("file file ssifilter", rules.get("/") + " " + rules.get("/jws/") + " " + rules.get("*.shtml"));
      Properties servlets = props(r, "services/jse/properties/servlets.properties");
      assertEquals("com.velberen.servlets.file.FileServlet", servlets.get("servlet.file.code"));
      assertEquals(null, servlets.get("servlet.ssi.code"));
    }
  }

  /** External server, all requests mapped, Apache: no choice first, then a directory without httpd.conf. */
  @Test
  public void apacheConnector() throws Exception {
    try (TestRoot r = Typed.root()) {
      File conf = new File(r.dir, "apache/conf");
      Typed.write(new File(conf, "httpd.conf"), "Port 80\n");
      JRunSetupGUI g = upToWebServer(r);
      click(g.next);
      tick(g, JRunSetupGUI.MAP_ALL);
      click(g.next);
      click(g.next);
      answer(g, "You must fill in the required fields to continue.", "Ok");
      tick(g, JRunSetupGUI.APACHE);
      click(g.next);
      type(g.jsmjsePanel.tPort, "9091");
      click(g.next);
      Container server = (Container) g.cardLayout.currentComponent();
      type(Gui.field(server), r.dir.getPath());
      click(g.next);
      answer(g, "The configuration file is not accessible.", "Ok");
      type(Gui.field(server), conf.getPath());
      click(g.next);
      answer(g, "Connector configuration was successful.", null);
      String httpd = Typed.read(new File(conf, "httpd.conf"));
      assertTrue(httpd, httpd.startsWith("Port 80\n# JRun Settings\n") && httpd.contains("JRunConfig ProxyPort 9091\n"));
      assertTrue(httpd, httpd.contains("jsm-default/services/jse/properties/rules.properties"));
      assertEquals("9091", props(r, "properties/services/jcp/endpoint.properties").get("endpoint.main.port"));
      assertEquals("file", props(r, "services/jse/properties/rules.properties").get("/"));
    }
  }
}
