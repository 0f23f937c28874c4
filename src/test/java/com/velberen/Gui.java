package com.velberen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives AWT windows from a test thread (needs a display; CI runs under xvfb-run). Every step runs
 * on the event thread and returns when it is done; the programs' message boxes are plain frames,
 * so nothing here blocks on them.
 */
public final class Gui {
  public interface Step {
    void run() throws Exception;
  }

  /** Runs s on the event thread and waits; its exception is thrown here. */
  public static void edt(Step s) throws Exception {
    try {
      EventQueue.invokeAndWait(() -> {
        try {
          s.run();
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
    } catch (InvocationTargetException e) {
      Throwable t = e.getCause() instanceof RuntimeException && e.getCause().getCause() != null ? e.getCause().getCause() : e.getCause();
      if (t instanceof Error) throw (Error) t;
      throw (Exception) t;
    }
  }

  /** Clicks b as a user would: it must be enabled and showing; its listeners get its command. */
  public static void click(Button b) throws Exception {
    edt(() -> {
      assertTrue("'" + b.getLabel() + "' usable", b.isEnabled() && b.isShowing());
      b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getActionCommand()));
    });
  }

  public static void type(TextField f, String text) throws Exception {
    edt(() -> f.setText(text));
  }

  /** The showing windows other than main, each as its title and label texts, e.g. "Information: Invalid JRun directory". */
  public static List<String> others(Window main) throws Exception {
    List<String> l = new ArrayList<>();
    edt(() -> {
      for (Window w : Window.getWindows()) {
        if (w != main && w.isShowing()) {
          l.add(((Frame) w).getTitle() + ":" + labels(w));
        }
      }
    });
    return l;
  }

  /** Asserts that the one other window shows text and presses its button labelled button, if not null. */
  public static void answer(Window main, String text, String button) throws Exception {
    List<String> l = others(main);
    assertEquals(l.toString(), 1, l.size());
    assertTrue(l + " has " + text, l.get(0).contains(text));
    for (Window w : Window.getWindows()) {
      if (w != main && w.isShowing() && button != null) {
        click(find(w, button));
        return;
      }
    }
  }

  /** The button or checkbox in c whose label, trimmed, is label. */
  @SuppressWarnings("unchecked")
  public static <T extends Component> T find(Container c, String label) {
    for (Component k : c.getComponents()) {
      if (k instanceof Button && ((Button) k).getLabel().trim().equals(label)) return (T) k;
      if (k instanceof Checkbox && ((Checkbox) k).getLabel().trim().equals(label)) return (T) k;
      if (k instanceof Container) {
        T b = find((Container) k, label);
        if (b != null) return b;
      }
    }
    return null;
  }

  /** Ticks the checkbox labelled label in c. */
  public static void tick(Container c, String label) throws Exception {
    edt(() -> ((Checkbox) find(c, label)).setState(true));
  }

  /** The first text field in c. */
  public static TextField field(Container c) {
    for (Component k : c.getComponents()) {
      if (k instanceof TextField) return (TextField) k;
      if (k instanceof Container) {
        TextField f = field((Container) k);
        if (f != null) return f;
      }
    }
    return null;
  }

  /** Disposes every window the test opened. */
  public static void closeAll() throws Exception {
    edt(() -> {
      for (Window w : Window.getWindows()) w.dispose();
    });
  }

  private static String labels(Container c) {
    StringBuilder s = new StringBuilder();
    for (Component k : c.getComponents()) {
      if (k instanceof Label) s.append(' ').append(((Label) k).getText());
      if (k instanceof Container) s.append(labels((Container) k));
    }
    return s.toString();
  }
}
