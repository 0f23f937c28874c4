/*
 * Panel with the caller's layout and a fixed 10-pixel inset on all four sides.
 */
package com.velberen.jrun.install.nes;

import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Panel;

class MainPanel extends Panel {

  public Insets getInsets() {
		return(new Insets(10,10,10,10));
  }

  public MainPanel(NESConnectorPanel ncp, LayoutManager lm) {
    super(lm);
  }
}
