/*
 * Records the enabled state of up to three buttons and disables them when it is built. Each action
 * event it receives restores every button to its recorded state and then forwards the event to the
 * optional MessageBoxObserver.
 */
package com.velberen.awt;

import java.awt.Button;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
  The MessageBoxListener is a convenient ActionListener
  class that first disables a set of buttons and then
  notifies a MessageBoxObserver.
*/

public class MessageBoxListener implements ActionListener {

	private Button b1;
	private Button b2;
	private Button b3;
	/**
	 * State is recorded only for non-null buttons, and actionPerformed checks the same button
	 * fields before restoring.
	 */
	private boolean b1State;
	private boolean b2State;
	private boolean b3State;
	private MessageBoxObserver mbo = null;

	public MessageBoxListener( Button b1, Button b2, Button b3)
	{
		this(b1,b2,b3,null);
	}
	public MessageBoxListener( Button b1, Button b2, Button b3, MessageBoxObserver o )
	{
		mbo = o;
		if ( b1 != null ) {
			this.b1 = b1;
			b1State = b1.isEnabled();
			b1.setEnabled( false );
		}
		if ( b2 != null) {
			this.b2 = b2;
			b2State = b2.isEnabled();
			b2.setEnabled( false );
		}
		if ( b3 != null ) {
			this.b3 = b3;
			b3State = b3.isEnabled();
			b3.setEnabled( false );
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		// Restores the recorded state instead of simply enabling, so a button that was already
		// disabled stays disabled.
		if ( b1 != null )
			b1.setEnabled( b1State );
		if ( b2 != null )
			b2.setEnabled( b2State );
		if ( b3 != null )
			b3.setEnabled( b3State );
		if ( mbo != null )
			mbo.messageBoxDismissed(e);
	}
}
