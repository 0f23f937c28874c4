package com.velberen.jrun.install;

import static com.velberen.jrun.install.Typed.lines;
import static com.velberen.jrun.install.Typed.read;
import static com.velberen.jrun.install.Typed.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velberen.TestRoot;
import java.io.File;
import org.junit.Test;

public class JRunCommandLineInstallerTest {

  /**
   * Free edition (no key, so no login is written), a migrated rule and an Apache DSO install
   * answered "Y"; the service manager then starts on the result.
   */
  @Test
  public void configuresTheRootAndApacheAndTheServiceManagerStarts() throws Exception {
    try (TestRoot r = Typed.root()) {
      // the migration step resets each file from its default_ twin: give those the test's ports
      r.set("properties/services/jws/default_endpoint.properties", "endpoint.main.port", "" + r.webPort);
      r.set("properties/services/jcp/default_endpoint.properties", "endpoint.main.port", "" + r.proxyPort);
      File old = new File(r.dir, "old"), conf = new File(r.dir, "conf");
      write(new File(old, "lib/jrun.jar"), "");
      write(new File(old, "jsm-default/services/jse/properties/rules.properties"), "/old/=invoker\n");
      write(new File(conf, "srm.conf"), "");
      write(new File(conf, "httpd.conf"), "Port 80\n");
      // os.arch x86 picks the shipped module connectors/apache/intel-linux/mod_jrun.so
      String out = Typed.run(lines(old.getPath(), "", "" + r.adminPort, "", "", "1", conf.getPath(), "Y", "1", "", "", ""),
          "-Dos.arch=x86", JRunCommandLineInstaller.class.getName(), "-jrundir", r.dir.getPath());
      assertTrue(out, out.startsWith("exit 0\n") && out.contains("Connector configuration was successful."));

      String root = r.dir.getCanonicalPath(), httpd = read(new File(conf, "httpd.conf"));
      assertTrue(httpd, httpd.startsWith("Port 80\n# JRun Settings\n")
          && httpd.contains("\nLoadModule jrun_module " + root + "/connectors/apache/intel-linux/mod_jrun.so\n")
          && httpd.contains("JRunConfig Mappings \"" + root + "/jsm-default/services/jse/properties/rules.properties\""));
      String rules = r.read("services/jse/properties/rules.properties");
      assertTrue(rules, rules.contains("/old/=invoker") && rules.contains("*.shtml=ssifilter") && rules.contains("/jws/=file"));
      assertEquals("", read(new File(r.dir, "properties/pass.properties")));

      r.start();
      assertEquals(200, r.get("/index.html").status);
    }
  }

  /** The pro edition still writes the remote admin login. */
  @Test
  public void proSetupWritesTheAdminLogin() throws Exception {
    try (TestRoot r = Typed.root()) {
      JRunCommandLineInstaller i = new JRunCommandLineInstaller(r.dir.getPath(), true);
      i.defaultAdminPort = "" + r.adminPort;
      i.username = "boss";
      i.password = "secret";
      i.serverScheme = "ext";
      assertTrue(i.doJRunSetup());
      String pass = read(new File(r.dir, "properties/pass.properties"));
      assertTrue(pass, pass.contains("login.boss=secret") && pass.contains("login.boss.jsm=root"));
    }
  }
}
