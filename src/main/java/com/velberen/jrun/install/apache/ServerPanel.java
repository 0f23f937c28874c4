/*
 * Panel that keeps a fixed 10-pixel margin on every side.
 */
package com.velberen.jrun.install.apache;

import java.awt.Insets;
import java.awt.Panel;

class ServerPanel extends Panel {

	public Insets getInsets() {
		return new Insets(10,10,10,10);
	}
}
