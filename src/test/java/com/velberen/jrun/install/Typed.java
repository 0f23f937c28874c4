package com.velberen.jrun.install;

import com.velberen.TestRoot;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Runs a console program's main with System.in handing over one line per read, as a terminal
 * does: Typed MAINCLASS ARGS...
 */
public class Typed extends InputStream {
  private final InputStream in;

  Typed(InputStream in) {
    this.in = in;
  }

  public int read() throws IOException {
    return in.read();
  }

  public int read(byte[] b, int off, int len) throws IOException {
    int n = 0;
    for (int c = 0; n < len && c != '\n'; b[off + n++] = (byte) c) {
      if ((c = in.read()) < 0) {
        return n == 0 ? -1 : n;
      }
    }
    return n;
  }

  public static void main(String[] args) throws Exception {
    System.setIn(new Typed(System.in));
    Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
  }

  /**
   * Runs [-Dname=value...] MAINCLASS ARGS... in a child JVM with the answers typed line by line;
   * returns "exit N" and what it printed. A program still asking after 20 s fails the test.
   */
  static String run(String answers, String... cmd) throws Exception {
    return run(null, answers, cmd);
  }

  /** As run(answers, cmd...), in the working directory dir. */
  static String run(File dir, String answers, String... cmd) throws Exception {
    List<String> c = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
    int i = 0;
    while (cmd[i].startsWith("-D")) {
      c.add(cmd[i++]);
    }
    c.add(Typed.class.getName());
    c.addAll(Arrays.asList(cmd).subList(i, cmd.length));
    File out = File.createTempFile("typed", ".txt");
    try {
      Process p = new ProcessBuilder(c).directory(dir).redirectErrorStream(true).redirectOutput(out).start();
      p.getOutputStream().write(answers.getBytes());
      p.getOutputStream().close();
      if (!p.waitFor(20, TimeUnit.SECONDS)) {
        p.destroyForcibly().waitFor();
        throw new AssertionError("still asking after 20 s: " + cmd[i]);
      }
      return "exit " + p.exitValue() + "\n" + new String(Files.readAllBytes(out.toPath()));
    } finally {
      out.delete();
    }
  }

  /** The answers, one a line. */
  static String lines(String... answers) {
    return String.join("\n", answers) + "\n";
  }

  static void write(File f, String text) throws IOException {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes());
  }

  static String read(File f) throws IOException {
    return new String(Files.readAllBytes(f.toPath()));
  }

  /** The properties file at dir/file. */
  static Properties load(File dir, String file) throws IOException {
    Properties p = new Properties();
    try (InputStream in = new FileInputStream(new File(dir, file))) {
      p.load(in);
    }
    return p;
  }

  /** A properties file of r, by its path relative to the JSM directory. */
  static Properties props(TestRoot r, String file) throws IOException {
    return load(r.jsm, file);
  }

  /** A TestRoot with the rest of the shipped root the installers read: lib/template, connectors, properties. */
  static TestRoot root() throws IOException {
    TestRoot r = new TestRoot();
    for (String d : new String[] {"lib/template", "connectors", "properties"}) {
      copy(new File("root", d), new File(r.dir, d));
    }
    return r;
  }

  /** Copies a file or tree, keeping the execute bits of the stand-ins. */
  static void copy(File from, File to) throws IOException {
    try (Stream<Path> s = Files.walk(from.toPath())) {
      for (Path p : (Iterable<Path>) s::iterator) {
        Path t = to.toPath().resolve(from.toPath().relativize(p).toString());
        if (Files.isDirectory(p)) {
          Files.createDirectories(t);
        } else {
          Files.createDirectories(t.getParent());
          Files.copy(p, t, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }
      }
    }
  }
}
