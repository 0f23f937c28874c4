package com.velberen;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * A copy of the shipped engine root for a test: root/jsm-default copied into a fresh temp
 * directory beside an empty lib/jrun.jar, its admin, web (jws) and proxy (jcp) ports set to free
 * ones, and javaexe/classpath in jsm.properties set to this JVM's java and the main classes.
 * ServiceManager calls System.exit, so it runs as a child java in the JSM directory, as
 * "-command startup" starts it; the test classes stay off its classpath.
 * <pre>
 * try (TestRoot r = new TestRoot()) {
 *   r.set("services/jws/properties/web.properties", "keepalive.active", "true"); // optional edits
 *   r.addServlet(MyServlet.class);       // class file into the servlet directory
 *   r.start();                           // ServiceManager; waits until all its ports answer
 *   TestRoot.Response res = r.get("/index.html");
 *   r.control("ping");                   // ServiceManagerControl's output, e.g. "1"
 * }                                      // close(): shutdown, wait, delete the copy
 * </pre>
 */
public class TestRoot implements AutoCloseable {
  public final File dir;
  public final File jsm;
  public final int adminPort, webPort, proxyPort;
  private final File out;
  private final String classpath;
  private Process process;

  public TestRoot() throws IOException {
    dir = Files.createTempDirectory("jrun-root").toFile();
    jsm = new File(dir, "jsm-default");
    out = new File(dir, "output.txt");
    copy(new File("root/jsm-default").toPath(), jsm.toPath());
    new File(dir, "lib").mkdir();
    new File(dir, "lib/jrun.jar").createNewFile();
    String tests = new File(TestRoot.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getPath();
    StringBuilder cp = new StringBuilder();
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      if (!new File(entry).getPath().equals(tests)) {
        cp.append(cp.length() == 0 ? "" : File.pathSeparator).append(new File(entry).getAbsolutePath());
      }
    }
    classpath = cp.toString();
    try (ServerSocket a = new ServerSocket(0); ServerSocket w = new ServerSocket(0); ServerSocket p = new ServerSocket(0)) {
      adminPort = a.getLocalPort();
      webPort = w.getLocalPort();
      proxyPort = p.getLocalPort();
    }
    set("properties/jsm.properties", "admin.port", "" + adminPort);
    set("properties/jsm.properties", "javaexe", javaExe());
    set("properties/jsm.properties", "classpath", classpath);
    set("properties/services/jws/endpoint.properties", "endpoint.main.port", "" + webPort);
    set("properties/services/jcp/endpoint.properties", "endpoint.main.port", "" + proxyPort);
  }

  /** Sets one key in a properties file of the copy, by its path relative to the JSM directory. */
  public void set(String file, String key, String value) throws IOException {
    Properties p = new Properties();
    File f = new File(jsm, file);
    try (InputStream in = new FileInputStream(f)) {
      p.load(in);
    }
    p.setProperty(key, value);
    try (OutputStream o = new FileOutputStream(f)) {
      p.store(o, null);
    }
  }

  /** Copies a compiled test class (and its nested classes) into the jse servlet directory. */
  public void addServlet(Class<?> c) throws IOException {
    File from = new File(c.getResource(c.getSimpleName() + ".class").getPath()).getParentFile();
    File to = new File(jsm, "services/jse/servlets/" + c.getPackage().getName().replace('.', '/'));
    to.mkdirs();
    for (File f : from.listFiles()) {
      if (f.getName().equals(c.getSimpleName() + ".class") || f.getName().startsWith(c.getSimpleName() + "$")) {
        Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  /** Starts ServiceManager on the copy, waits until it is ready and returns its process. */
  public Process start() throws Exception {
    Process p = java("com.velberen.jrun.service.ServiceManager", ".");
    awaitReady();
    return p;
  }

  /** Waits (20 s at most) until the web, proxy and admin ports accept connections. */
  public void awaitReady() throws Exception {
    long end = System.currentTimeMillis() + 20000;
    for (int port : new int[] {webPort, proxyPort, adminPort}) {
      while (true) {
        try (Socket s = new Socket()) {
          s.connect(new InetSocketAddress("127.0.0.1", port), 1000);
          break;
        } catch (IOException e) {
          if (System.currentTimeMillis() > end) {
            throw new IOException("not ready on port " + port + ":\n" + output());
          }
          Thread.sleep(100);
        }
      }
    }
  }

  /**
   * Starts a main class in the JSM directory with the engine's classpath; output goes to output().
   * stop() waits for the last process started here.
   */
  public Process java(String main, String... args) throws IOException {
    return process = builder(main, args).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(out)).start();
  }

  /** Runs ServiceManagerControl -props properties -command COMMAND and returns its trimmed output. */
  public String control(String command) throws Exception {
    Process p = builder("com.velberen.jrun.service.ServiceManagerControl",
        "-props", "properties", "-command", command).redirectErrorStream(true).start();
    byte[] b = p.getInputStream().readAllBytes();
    p.waitFor();
    return new String(b).trim();
  }

  /** What the processes started by java() and start() printed so far. */
  public String output() throws IOException {
    return out.exists() ? read("../output.txt") : "";
  }

  /** Reads a file of the copy, by its path relative to the JSM directory. */
  public String read(String file) throws IOException {
    return new String(Files.readAllBytes(new File(jsm, file).toPath()));
  }

  /** Sends shutdown and waits (10 s at most) for the last process of java() to end. */
  public void stop() throws Exception {
    if (process != null && process.isAlive()) {
      control("shutdown");
      if (!process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) {
        process.destroyForcibly();
      }
    }
  }

  public void close() throws Exception {
    try {
      stop();
    } finally {
      if (process != null) {
        process.destroyForcibly().waitFor();
      }
      try (Stream<Path> s = Files.walk(dir.toPath())) {
        s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
      }
    }
  }

  public Response get(String path) throws IOException {
    return request("GET", path);
  }

  /** One HTTP/1.0 request to the web service; the response is read to its end. */
  public Response request(String method, String path) throws IOException {
    return send(method + " " + path + " HTTP/1.0\r\nHost: localhost\r\n\r\n");
  }

  /** Sends a raw request (request line, headers, blank line, body) and reads the response to its end. */
  public Response send(String request) throws IOException {
    try (Socket s = new Socket("127.0.0.1", webPort)) {
      s.setSoTimeout(10000);
      s.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      s.getInputStream().transferTo(b);
      return new Response(b.toString(StandardCharsets.ISO_8859_1));
    }
  }

  /** Status, headers (names in lower case) and body of an HTTP response. */
  public static class Response {
    public final int status;
    public final Map<String, String> headers = new LinkedHashMap<>();
    public final String body;

    Response(String raw) {
      int end = raw.indexOf("\r\n\r\n");
      String[] lines = raw.substring(0, end < 0 ? raw.length() : end).split("\r\n");
      status = Integer.parseInt(lines[0].split(" ")[1]);
      for (int i = 1; i < lines.length; i++) {
        int colon = lines[i].indexOf(':');
        headers.put(lines[i].substring(0, colon).trim().toLowerCase(), lines[i].substring(colon + 1).trim());
      }
      body = end < 0 ? "" : raw.substring(end + 4);
    }
  }

  private ProcessBuilder builder(String main, String... args) {
    String[] cmd = new String[4 + args.length];
    cmd[0] = javaExe();
    cmd[1] = "-cp";
    cmd[2] = classpath;
    cmd[3] = main;
    System.arraycopy(args, 0, cmd, 4, args.length);
    return new ProcessBuilder(cmd).directory(jsm);
  }

  private static String javaExe() {
    return System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
  }

  private static void copy(Path from, Path to) throws IOException {
    try (Stream<Path> s = Files.walk(from)) {
      for (Path p : (Iterable<Path>) s::iterator) {
        if (p.toString().endsWith(".log")) {
          continue;
        }
        Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }
}
