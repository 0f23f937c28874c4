/*
 * Runs the connector installers, both the console wizard fed typed lines and each installer's own
 * `install` command, inside a `Typed` root. It checks the edited server configuration files,
 * copied libraries, logged tool calls and the `exit N` output. `OBJ_CONF` is a minimal Netscape
 * server `obj.conf` that the NSAPI cases edit. `count` shows that installing twice leaves one copy
 * of each setting.
 */
package com.velberen.jrun.install;

import static com.velberen.jrun.install.Typed.lines;
import static com.velberen.jrun.install.Typed.read;
import static com.velberen.jrun.install.Typed.run;
import static com.velberen.jrun.install.Typed.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velberen.TestRoot;
import com.velberen.jrun.install.apache.ApacheConnectorInstaller;
import com.velberen.jrun.install.iis.IISConnectorInstaller;
import com.velberen.jrun.install.nes.NESConnectorInstaller;
import com.velberen.jrun.install.wsapi.WSAPIConnectorInstaller;
import com.velberen.util.OrderedProperties;
import java.io.File;
import org.junit.Test;

public class ConnectorInstallersTest {
  /**
   * The `SJavaBootInit` classpath line is the one the Java connector extends with `jrun.jar`; the
   * `default` object receives the servlet mappings.
   */
  static final String OBJ_CONF = "Init fn=\"load-types\" mime-types=\"mime.types\"\n"
      + "Init fn=\"SJavaBootInit\" classpath=\"/ns/classes.zip\"\n"
      + "<Object name=\"default\">\n"
      + "NameTrans fn=\"document-root\" root=\"/ns/docs\"\n"
      + "Service method=\"(GET|HEAD)\" type=\"*~magnus-internal/*\" fn=\"send-file\"\n"
      + "</Object>\n";

  /**
   * Splits on the literal text with limit -1 so trailing empty pieces are kept; the count is
   * pieces minus one. For example, `xAyA` split on `A` gives `x`, `y` and an empty piece, which is
   * 2 occurrences.
   */
  static int count(String text, String part) {
    return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
  }

  /** NSAPI native and Java (obj.conf), IIS (jrun.dll, jrun.ini, global filter), WebSite (jrun.ini). */
  @Test
  public void consoleInstallsEachConnector() throws Exception {
    try (TestRoot r = Typed.root()) {
      // Paths that the installers write are compared against this string, so the canonical form is
      // used.
      String root = r.dir.getCanonicalPath(), main = CommandLineConnectorInstaller.class.getName();
      File nativeConf = new File(r.dir, "ns/https-a/config/obj.conf"), javaConf = new File(r.dir, "ns/https-b/config/obj.conf");
      write(nativeConf, OBJ_CONF);
      write(javaConf, OBJ_CONF);
      File scripts = new File(r.dir, "iis/scripts");
      scripts.mkdirs();
      // The stub registration tool is placed where the IIS installer looks for it; its log is
      // checked after the IIS step.
      Typed.copy(new File("stubs/isapi/metaset.exe"), new File(r.dir, "connectors/isapi/intel-win/metaset.exe"));

      // 2 NSAPI, 1 native, platform 1 sparc-solaris, version 3 (3.5), server dir, host, port, RETURN
      assertTrue(run(lines("2", "1", "1", "3", nativeConf.getParentFile().getParent(), "", "9090", ""), main, "-jrundir", root).startsWith("exit 0"));
      String obj = read(nativeConf);
      // The library path is built from the root, the platform directory and version 35.
      assertTrue(obj, obj.contains("Init fn=\"load-modules\" shlib=\"" + root + "/connectors/nsapi/sparc-solaris/libjrun_nsapi35.so\"")
          && obj.contains("Init proxyport=\"9090\"") && obj.contains("Service fn=\"jrunservice\""));
      // 2 NSAPI, 2 Java
      assertTrue(run(lines("2", "2", javaConf.getParentFile().getParent(), "", "9091", ""), main, "-jrundir", root).startsWith("exit 0"));
      obj = read(javaConf);
      // `jrun.jar` is put in front of the existing classpath, joined with `:`.
      assertTrue(obj, obj.contains("classpath=\"" + root + "/lib/jrun.jar:/ns/classes.zip\"")
          && obj.contains("NameTrans name=\"jrun\" from=\"/servlet/*\" fn=\"assign-name\"")
          && obj.contains("class=\"com/velberen/jrunnsapi2/JRunNSAPI\" proxyhost=\"127.0.0.1\" proxyport=\"9091\""));
      // 3 IIS, scripts dir, global filter [y], host, port, platform 1 intel-win, RETURN
      assertTrue(run(lines("3", scripts.getPath(), "", "", "9092", "1", ""), main, "-jrundir", root).startsWith("exit 0"));
      // `jrun.dll` must be copied byte for byte from the root's `isapi` connector directory.
      assertEquals(read(new File("root/connectors/isapi/intel-win/jrun.dll")), read(new File(scripts, "jrun.dll")));
      String ini = read(new File(scripts, "jrun.ini"));
      // `rulespath` points at the default service manager's `rules.properties`.
      assertTrue(ini, ini.contains("proxyport=9092") && ini.contains("rulespath=" + root + "/jsm-default/services/jse/properties/rules.properties"));
      // The registration tool must have been called once, with the installed dll path.
      assertEquals(scripts + "/jrun.dll\n", read(new File(r.dir, "connectors/isapi/intel-win/metaset.exe.log")));
      // 4 WebSite, host, port, RETURN
      assertTrue(run(lines("4", "", "9093", ""), main, "-jrundir", root).startsWith("exit 0"));
      assertTrue(read(new File(r.dir, "connectors/wsapi/jrun.ini")).contains("proxyport=9093"));
    }
  }

  /** Each connector installer's own "install" command, run twice, leaves its settings once. */
  @Test
  public void installCommandsRunTwiceLeaveOneBlock() throws Exception {
    try (TestRoot r = Typed.root()) {
      String root = r.dir.getPath();
      File conf = new File(r.dir, "conf/httpd.conf"), obj = new File(r.dir, "ns/https-a/config/obj.conf"), scripts = new File(r.dir, "iis/scripts");
      write(conf, "Port 80\n");
      write(obj, OBJ_CONF);
      scripts.mkdirs();
      // Each install runs twice to show that a second run replaces its settings rather than adding
      // another block.
      for (int i = 0; i < 2; i++) {
        String out = run("", ApacheConnectorInstaller.class.getName(), "install", "-jrundir", root, "-configdir", conf.getParent(), "-proxyport", "9000");
        assertTrue(out, out.startsWith("exit 0"));
        out = run("", NESConnectorInstaller.class.getName(), "install", "-type", "java", "-serverdir", obj.getParentFile().getParent(), "-jrundir", root);
        assertTrue(out, out.startsWith("exit 0"));
        out = run("", IISConnectorInstaller.class.getName(), "install", "-jrundir", root, "-scriptsdir", scripts.getPath(), "-platform", "intel-win", "-globalfilter", "false", "-proxyport", "9001");
        assertTrue(out, out.startsWith("exit 0"));
        // WebSite's installer is called in this process; only the file it writes is checked.
        WSAPIConnectorInstaller.main(new String[] {"install", "-jrundir", root, "-proxyport", "9002"});
      }
      String httpd = read(conf);
      // One block after the original `Port` line proves the second run left no duplicate.
      assertTrue(httpd, httpd.endsWith("Port 80\n# JRun Settings\n"
          + "# JRun - For DSO support uncomment this line and specify path to mod_jrun.so library.\n"
          + "# LoadModule jrun_module /path/to/mod_jrun.so\n<IfModule mod_jrun.c>\n"
          + "JRunConfig Verbose false\nJRunConfig ProxyHost 127.0.0.1\nJRunConfig ProxyPort 9000\nJRunConfig Timeout 300\n"
          + "JRunConfig Mappings \"" + root + "/jsm-default/services/jse/properties/rules.properties\"\n</IfModule>\n"));
      String o = read(obj);
      // Each setting must appear exactly once after two installs.
      assertTrue(o, count(o, "from=\"/servlet/*\"") == 1 && count(o, "fn=\"java-run\"") == 1 && count(o, "lib/jrun.jar") == 1);
      assertTrue(read(new File(scripts, "jrun.ini")).contains("proxyport=9001"));
      assertTrue(read(new File(r.dir, "connectors/wsapi/jrun.ini")).contains("proxyport=9002"));
    }
  }

  /** NSAPI install command: a server name under -serverroot; errors for a native one without platform, an unreadable obj.conf. */
  @Test
  public void nesInstallCommandServerRootAndErrors() throws Exception {
    try (TestRoot r = Typed.root()) {
      String root = r.dir.getPath(), main = NESConnectorInstaller.class.getName();
      File obj = new File(r.dir, "ns/https-a/config/obj.conf");
      write(obj, OBJ_CONF);
      // A bare server name passed as `-serverdir` is looked up under `-serverroot`.
      String out = run("", main, "install", "-type", "java", "-serverroot", root + "/ns", "-serverdir", "https-a", "-jrundir", root);
      assertTrue(out, out.startsWith("exit 0") && read(obj).contains("from=\"/servlet/*\""));
      out = run("", main, "install", "-type", "native", "-version", "35", "-serverdir", obj.getParentFile().getParent(), "-jrundir", root);
      // A native install without `-platform` must fail with exit 1 and this exact message.
      assertEquals("exit 1\nRequired parameter 'platform' was not specified or is not valid for native connector.\n", out);
      obj.delete();
      // A directory at `obj.conf`'s path makes the file unreadable.
      obj.mkdir();
      out = run("", main, "install", "-type", "java", "-serverdir", obj.getParentFile().getParent(), "-jrundir", root);
      assertEquals("exit 1\nCould not load obj.conf file.\n", out);
    }
  }

  /** An httpd.conf that cannot be opened is an error, not a success that empties it. */
  @Test
  public void apacheReportsAnUnreadableHttpdConf() throws Exception {
    try (TestRoot r = Typed.root()) {
      File conf = new File(r.dir, "conf/httpd.conf");
      // Creates `httpd.conf` itself as a directory, so it cannot be read as a file.
      conf.mkdirs();
      String out = run("", ApacheConnectorInstaller.class.getName(), "install", "-jrundir", r.dir.getPath(), "-configdir", conf.getParent());
      assertTrue(out, out.startsWith("exit 1\n") && out.contains("Error reading httpd.conf file.") && !out.contains("success"));
    }
  }

  /**
   * IIS under a root whose path has a space sets the global filter; a registration tool that
   * fails, and WebSite without its jrun.ini, are errors.
   */
  @Test
  public void iisUnderASpaceAndFailedInstallsAreErrors() throws Exception {
    try (TestRoot r = Typed.root()) {
      // The root path contains a space, under `Program Files/JRun`.
      File jrun = new File(r.dir, "Program Files/JRun"), scripts = new File(r.dir, "iis/scripts"), metaset = new File(jrun, "connectors/isapi/intel-win/metaset.exe");
      // This root needs its own `isapi` connector tree, including the dll to install.
      Typed.copy(new File("root/connectors/isapi"), new File(jrun, "connectors/isapi"));
      Typed.copy(new File("stubs/isapi/metaset.exe"), metaset);
      scripts.mkdirs();
      String[] cmd = {IISConnectorInstaller.class.getName(), "install", "-jrundir", jrun.getPath(), "-scriptsdir", scripts.getPath(), "-platform", "intel-win"};
      String out = run("", cmd);
      assertTrue(out, out.startsWith("exit 0\n"));
      assertEquals(scripts + "/jrun.dll\n", read(new File(metaset + ".log")));
      // The stub is replaced with a script that exits 1, so global filter registration fails and
      // the install must report it.
      write(metaset, "#!/bin/sh\nexit 1\n");
      out = run("", cmd);
      assertTrue(out, out.startsWith("exit 1\nCould not set global filter") && !out.contains("success"));
      new File(jrun, "connectors/wsapi").mkdirs();
      try {
        // The `connectors/wsapi` directory exists but holds no `jrun.ini`, so the install must
        // throw an error that names the missing file.
        new WSAPIConnectorInstaller(jrun.getPath()).install(new OrderedProperties());
        fail("installed without connectors/wsapi/jrun.ini");
      } catch (InstallationException e) {
        assertTrue(e.getMessage(), e.getMessage().contains("jrun.ini"));
      }
    }
  }
}
