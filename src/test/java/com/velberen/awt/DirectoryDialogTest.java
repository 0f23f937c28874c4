package com.velberen.awt;

import static com.velberen.Gui.click;
import static com.velberen.Gui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velberen.Gui;
import com.velberen.jrun.install.JRunSetupGUI;

import java.awt.Button;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Window;

import org.junit.After;
import org.junit.Test;

public class DirectoryDialogTest {

  @After
  public void close() throws Exception {
    Gui.closeAll();
  }

  static DirectoryDialog showing() {
    for (Window w : Window.getWindows()) {
      if (w instanceof DirectoryDialog && w.isShowing()) return (DirectoryDialog) w;
    }
    return null;
  }

  /** Its own main (Cancel clears the name), then the setup wizard's Browse: Select fills the root field and gives the buttons back. */
  @Test
  public void mainThenBrowse() throws Exception {
    Gui.edt(() -> DirectoryDialog.main(new String[0]));
    DirectoryDialog d = showing();
    // the parent button keeps the 28x23 it asks for
    assertTrue(d.parentButton.getHeight() >= 23);
    type(d.selectedDir, "/tmp");
    click(d.cancel);
    assertEquals(null, showing());
    assertEquals("", d.getSelectedDirectory());

    Gui.edt(() -> JRunSetupGUI.main(new String[0]));
    JRunSetupGUI g = (JRunSetupGUI) JRunSetupGUI.parentFrame;
    Button next = g.getNextButton();
    click(next);
    click(Gui.find(g, "Browse"));
    assertTrue(showing() == d && !next.isEnabled());
    type(d.selectedDir, "/tmp/jrun");
    click(d.select);
    assertEquals(null, showing());
    TextField root = Gui.field(g);
    assertTrue(root.getText().equals("/tmp/jrun") && next.isEnabled() && g.getBackButton().isEnabled());
  }

  /** The setup wizard's quit question, a multi-line box: the wizard's buttons wait for it, and No is FALSE and gives them back. */
  @Test
  public void setupQuitQuestion() throws Exception {
    Gui.edt(() -> JRunSetupGUI.main(new String[0]));
    JRunSetupGUI g = (JRunSetupGUI) JRunSetupGUI.parentFrame;
    click(g.getCancelButton());
    MessageBox mb = null;
    for (Window w : Window.getWindows()) {
      if (w instanceof MessageBox && w.isShowing()) mb = (MessageBox) w;
    }
    assertFalse(g.getNextButton().isEnabled());
    click(Gui.find(mb, "No"));
    assertTrue(mb.getAnswer() == MessageBox.FALSE && g.getNextButton().isEnabled());
  }

  /** Next on the last card and previous on the first stay where they are. */
  @Test
  public void smartCardLayoutStopsAtTheEnds() throws Exception {
    Panel p = new Panel();
    SmartCardLayout l = new SmartCardLayout();
    p.setLayout(l);
    p.add(new Label("a"), "a");
    p.add(new Label("b"), "b");
    l.next(p);
    l.next(p);
    assertTrue(l.currentComponentName().equals("b") && l.currentComponent().isVisible());
    l.previous(p);
    l.previous(p);
    assertTrue(l.currentComponentName().equals("a") && l.currentComponent().isVisible());
  }
}
