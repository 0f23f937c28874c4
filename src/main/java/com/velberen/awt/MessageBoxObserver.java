package com.velberen.awt;

import java.awt.event.ActionEvent;

/**
  The MessageBoxObserver is notified when a message box
  has been dismissed.
  */

public interface MessageBoxObserver {

	/**
	 The message box has been closed.
	*/
	public void messageBoxDismissed(ActionEvent e);
}
