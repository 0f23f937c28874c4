/*
 * Wizard page whose check copies the typed root directory into the owner's installDirectory. It
 * accepts the directory only when it exists and holds lib/jrun.jar; otherwise a message box is
 * shown and the wizard stays on this card.
 */
package com.velberen.jrun.install;

import com.velberen.awt.MessageBox;

import java.awt.Insets;
import java.awt.Panel;
import java.io.File;

// a panel class for the install dir info
class InstallDirPanel extends Panel implements DataValidator {

	public Insets getInsets()
	{
		return new Insets(10,10,10,10);
	}

	public boolean validateData() 
	{
		// The owner's field is written before the check, so a rejected path still sits in
		// installDirectory until the next attempt.
		owner.installDirectory=owner.installDirInput.getText();

		File f=new File(owner.installDirectory);
		File jrunJar = new File(
						owner.installDirectory+ 
						File.separator+
						"lib"+File.separator+
						"jrun.jar");

		if(owner.installDirectory==null || 
			owner.installDirectory.equals("") || 
			(f.isDirectory()==false ||
			 jrunJar.exists()==false))
		{
			new MessageBox(JRunSetupGUI.parentFrame,
				"An invalid directory was entered",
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
	InstallDirPanel(JRunSetupGUI owner_) {
		owner=owner_;
	}

	final JRunSetupGUI owner;
}
