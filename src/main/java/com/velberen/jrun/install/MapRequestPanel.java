/*
 * Request-mapping page whose check only requires a selection in the owner's mappingScheme group;
 * doJRunSetup reads the chosen option later. The servlet-only option starts selected, so the
 * message box appears only when the group has been left with no selection.
 */
package com.velberen.jrun.install;

import com.velberen.awt.MessageBox;

import java.awt.Checkbox;
import java.awt.Insets;
import java.awt.Panel;

// a panel class for the map request info
class MapRequestPanel extends Panel implements DataValidator {

	public Insets getInsets()
	{
		return new Insets(10,10,10,10);
	}

	public boolean validateData() 
	{
		boolean error = false;
		Checkbox mapRequest = owner.mappingScheme.getSelectedCheckbox();

		if(mapRequest==null)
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
	MapRequestPanel(JRunSetupGUI owner_) {
		owner=owner_;
	}
	final JRunSetupGUI owner;
}
