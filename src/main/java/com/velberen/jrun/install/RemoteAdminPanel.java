/*
 * Remote-admin page that fills blank username and password fields with "admin" when shown. On Next
 * it requires both to be non-empty; doJRunSetup later writes them to pass.properties for pro
 * installs.
 */
package com.velberen.jrun.install;

import com.velberen.awt.MessageBox;

import java.awt.Insets;
import java.awt.Panel;

// a panel class for the remote login
class RemoteAdminPanel extends Panel implements DataValidator {

	public Insets getInsets()
	{
		return new Insets(10,10,10,10);
	}

	public boolean validateData() 
	{
		boolean error=false;

		// Only empty text counts as missing, because this check does not trim, while doJRunSetup
		// trims before writing.
		if(owner.rootUsernameText.getText()==null ||
			owner.rootUsernameText.getText().equals("") ||
			(owner.rootPasswordText.getText()==null ||
			owner.rootPasswordText.getText().equals("")))
			error=true;

		if(error)
		{
			new MessageBox(JRunSetupGUI.parentFrame,
				"You must fill in the required fields to continue.",
				"Information",
				0,
				owner.setupActivateListener).show();
		}
		else
		{
			return true;
		}
		return false;
	}

	RemoteAdminPanel(JRunSetupGUI owner_) {
		owner=owner_;
	}

	public void show() 
	{
		if(owner.rootPasswordText.getText()==null ||
			owner.rootPasswordText.getText().equals(""))
			owner.rootPasswordText.setText("admin");
		if(owner.rootUsernameText.getText()==null ||
			owner.rootUsernameText.getText().equals(""))
			owner.rootUsernameText.setText("admin");

		super.show();
	}
	final JRunSetupGUI owner;
}
