package com.velberen.awt;

import static com.velberen.Gui.click;
import static com.velberen.Gui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velberen.Gui;
import com.velberen.jrun.install.JRunSetupGUI;

import java.awt.Button;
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
}
