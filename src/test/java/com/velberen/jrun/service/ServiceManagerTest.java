/*
 * Tests the service manager as a running process through TestRoot. It checks the startup messages
 * on standard output and in the event log, the ping, restart and shutdown control commands, and
 * that all services stop when one port is taken. It also checks startup through
 * ServiceManagerControl in a separate JVM, and that a client outside an endpoint's allowed
 * interface is disconnected. One test drives NetworkService directly, without a process, to check
 * a shutdown issued before its run.
 */
package com.velberen.jrun.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velberen.TestRoot;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ServiceManagerTest {

  @Test
  public void startsEveryServiceAndLogsThatItRunsLimited() throws Exception {
    try (TestRoot r = new TestRoot()) {
      r.start();
      String out = r.output();
      assertTrue(out, out.contains("JRun Servlet Engine Started."));
      assertTrue(out, out.contains("JRun Web Server Started on port " + r.webPort + "."));
      assertTrue(out, out.contains("JRun Connector Proxy Started on port " + r.proxyPort + "."));
      assertTrue(out, out.contains("Ready."));
      String log = r.read("logs/event.log");
      // The copy has no license, so the manager logs that it runs with limited concurrency.
      assertTrue(log, log.contains("Did not find a valid license, disabling unlimited concurrency."));
      assertTrue(log, log.contains("Ready."));
    }
  }

  @Test
  public void controlPingsShutsDownAndRejectsUnknownCommands() throws Exception {
    try (TestRoot r = new TestRoot()) {
      Process jsm = r.start();
      // Ping answers "1" while the manager runs. After shutdown and process exit it answers "0".
      assertEquals("1", r.control("ping"));
      assertEquals("Command 'restart' not currently supported.", r.control("restart"));
      assertEquals("Shutdown command sent.", r.control("shutdown"));
      // The process must have exited within 10 seconds before the second ping, so that "0"
      // reflects a stopped manager.
      assertTrue(jsm.waitFor(10, TimeUnit.SECONDS));
      assertEquals("0", r.control("ping"));
      assertTrue(r.read("logs/event.log").contains("Stopped service 'jws'."));
    }
  }

  /** A network service stopped before its thread has made the thread configs; its thread then returns. */
  @Test(timeout = 10000)
  public void networkServiceStoppedBeforeItsThreadRuns() {
    NetworkService ns = new NetworkService();
    // There is one empty endpoint slot, and shutdown is called before run. run must then return
    // without building its thread configs; the 10 second timeout fails the test if it blocks
    // instead.
    ns.setEndpoints(new ServiceEndpoint[1]);
    ns.shutdown();
    ns.run();
  }

  @Test
  public void everyServiceStopsWhenOneCouldNotBindItsPort() throws Exception {
    // The busy socket holds the web port before start, so the web service cannot bind.
    // Try-with-resources closes it after the root.
    try (TestRoot r = new TestRoot(); ServerSocket busy = new ServerSocket(r.webPort)) {
      r.start();
      r.stop();
      // The proxy service has its own free port and is stopped as well.
      assertTrue(r.read("logs/event.log").contains("Stopped service 'jcp'."));
    }
  }

  @Test
  public void startupCommandStartsTheServiceManagerFromJsmProperties() throws Exception {
    try (TestRoot r = new TestRoot()) {
      // Runs the control class in its own JVM with the startup command. awaitReady waits for the
      // manager to be ready before it is pinged.
      Process control = r.java("com.velberen.jrun.service.ServiceManagerControl",
          "-props", "properties", "-command", "startup");
      r.awaitReady();
      assertEquals("1", r.control("ping"));
      r.control("shutdown");
      assertTrue(control.waitFor(10, TimeUnit.SECONDS));
      // The control process must have ended after shutdown, and its output must hold the startup
      // acknowledgement.
      assertTrue(r.output(), r.output().contains("Startup command sent."));
    }
  }

  /** The allowed clients are matched by address; a name that 127.0.0.1 reverse-resolves to admits nothing. */
  @Test
  public void refusedClientIsDisconnected() throws Exception {
    for (String allowed : new String[] {"192.0.2.1", "localhost"}) {
      try (TestRoot r = new TestRoot()) {
        r.set("properties/services/jws/endpoint.properties", "endpoint.main.interface", allowed);
        r.start();
        try (Socket s = new Socket("127.0.0.1", r.webPort)) {
          s.setSoTimeout(5000);
          InputStream in = s.getInputStream();
          // A result of -1 means the server closed the socket without sending anything. The 5
          // second read timeout turns a hang into an exception.
          assertEquals(allowed, -1, in.read());
        }
      }
    }
  }
}
