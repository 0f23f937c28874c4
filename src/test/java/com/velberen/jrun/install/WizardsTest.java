package com.velberen.jrun.install;

import static com.velberen.jrun.install.Typed.lines;
import static com.velberen.jrun.install.Typed.load;
import static com.velberen.jrun.install.Typed.read;
import static com.velberen.jrun.install.Typed.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velberen.TestRoot;
import java.io.File;
import java.util.Properties;
import org.junit.Test;

public class WizardsTest {

  /** JSMWizardHelper copies the template as it is; the console wizard's JSM starts on the ports typed. */
  @Test
  public void newJsmFromTheTemplateStartsOnItsOwnPorts() throws Exception {
    try (TestRoot r = Typed.root()) {
      JSMWizardHelper.main(new String[] {r.dir.getPath(), "lib/template", "jsm-copy"});
      for (String f : new String[] {"properties/jsm.properties", "properties/services/jws/endpoint.properties", "services/jse/properties/rules.properties"}) {
        assertEquals(f, load(new File("root/lib/template"), f), load(new File(r.dir, "jsm-copy"), f));
      }

      String out = run(lines("", "", "demo", "" + r.adminPort, "" + r.proxyPort, "" + r.webPort, "y"),
          JSMWizardCommandLine.class.getName(), r.dir.getPath());
      assertTrue(out, out.startsWith("exit 0") && out.contains("Done."));
      // jsm-default (whose properties/jsm.properties the control commands read) keeps only the admin port
      r.set("properties/services/jws/endpoint.properties", "endpoint.main.port", "0");
      r.set("properties/services/jcp/endpoint.properties", "endpoint.main.port", "0");
      r.java("com.velberen.jrun.service.ServiceManager", "../jsm-demo");
      r.awaitReady();
      assertEquals(200, r.get("/index.html").status);
    }
  }

  /** Y registers and N removes through ROOT/bin/jsm.exe, given the JSM directory absolute or relative; a rejected directory argument is asked for again. */
  @Test
  public void serviceWizardRegistersAndRemovesThroughJsmExe() throws Exception {
    try (TestRoot r = Typed.root()) {
      Typed.copy(new File("stubs/bin/jsm.exe"), new File(r.dir, "bin/jsm.exe"));
      String main = JSMServiceWizardCommandLine.class.getName();
      String out = run(lines("", "", r.jsm.getPath(), "Y"), main, new File(r.dir, "nope").getPath());
      assertTrue(out, out.startsWith("exit 0") && out.contains("jsm-default installed as NT service."));
      out = run(r.dir, lines("", "", "N"), main, r.jsm.getName());
      assertTrue(out, out.startsWith("exit 0") && out.contains("jsm-default NT service removed."));
      assertEquals("-r default\n-i default " + r.jsm + "\n-r default\n", read(new File(r.dir, "bin/jsm.exe.log")));
    }
  }

  /** A 1.2-line JVM is tested and saved, with .bak copies; a rejected directory argument, then a JSM directory without property files, and a Microsoft VM that does not start are asked for again. */
  @Test
  public void jvmWizardTestsAndSavesTheJvm() throws Exception {
    try (TestRoot r = Typed.root()) {
      File bin = new File(r.dir, "jvm/bin");
      Typed.copy(new File("stubs/jvm"), bin.getParentFile());
      File bad = new File(r.dir, "bad"); // beside lib/jrun.jar, but without property files
      bad.mkdir();
      String out = run(lines("Y", "", bad.getPath(), r.jsm.getPath(), "/none/jview.exe", bin + "/java", "Y"), JVMWizardCommandLine.class.getName(), new File(r.dir, "nope").getPath());
      assertTrue(out, out.startsWith("exit 0") && out.contains("is Java 1.2 compatible."));
      assertEquals(out, 1, out.split("Loading property file failed").length - 1);
      assertEquals("-version\n", read(new File(bin, "java.log")));

      Properties jsm = load(r.jsm, "properties/jsm.properties");
      assertEquals(bin + "/java", jsm.get("java.exe"));
      assertEquals("-Xmx32m", jsm.get("java.args"));
      assertEquals(bin + "/../jre/lib/rt.jar:" + bin + "/../jre/lib/i18n.jar:" + bin + "/../lib/tools.jar", jsm.get("java.classpath"));
      assertEquals(null, load(r.jsm, "properties/jsm.properties.bak").get("java.exe"));
      for (String s : new String[] {"jse", "jseweb"}) {
        assertEquals(bin + "/javac -nowarn -classpath %c -d %d %f", load(r.jsm, "services/" + s + "/properties/jsp.properties").get("compiler"));
        assertEquals("javac -nowarn -classpath %c -d %d %f", load(r.jsm, "services/" + s + "/properties/jsp.properties.bak").get("compiler"));
      }
    }
  }

  /** As an install script: SetVMProps sets the JVM in default_jsm.properties, RecurseLister ROOT copies it over jsm.properties. */
  @Test
  public void setVMPropsAndRecurseListerWriteTheJvm() throws Exception {
    try (TestRoot r = Typed.root()) {
      SetVMProps.main(new String[] {"-java", "/jdk/bin/java", "-classpath", "/jdk/lib/classes.zip", "-jrundir", r.dir.getPath()});
      RecurseLister.main(new String[] {r.dir.getPath()});
      Properties jsm = load(r.jsm, "properties/jsm.properties");
      assertEquals("/jdk/bin/java", jsm.get("java.exe"));
      assertEquals("/jdk/lib/classes.zip", jsm.get("java.classpath"));
      assertEquals(r.dir + "/examples/jni/NativeHelloWorld", jsm.get("java.path"));
      assertEquals("7070", jsm.get("admin.port"));
    }
  }
}
