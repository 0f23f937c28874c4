/*
 * Default web-server page. Choosing the external server simply lets the wizard advance. Choosing
 * the internal server runs the owner's doJRunSetup at once and, on success, shows a box whose
 * Finish button quits through QuitObserver. Both internal-server outcomes return false, so the
 * wizard stays on this card.
 */
package com.velberen.jrun.install;

import com.velberen.awt.MessageBox;

import java.awt.Checkbox;
import java.awt.Insets;
import java.awt.Panel;

// a panel for choosing the default web server
class WebServiceOptionPanel extends Panel implements DataValidator {

	public Insets getInsets()
	{
		return new Insets(10,10,10,10);
	}

	public boolean validateData() 
	{
		boolean error = false;
		Checkbox c = owner.serverOption.getSelectedCheckbox();

		if(c==null)
			error=true;
		
		if(error)
		{
			new MessageBox(JRunSetupGUI.parentFrame,
				"You must fill in the required fields to continue.",
				"Information",
				0,
				owner.setupActivateListener).show();
			return false;
		}
		else
		{
			// EWS_OPTION is the choice getWebServerOptionPanel preselects.
			if(c.getLabel().equals(owner.EWS_OPTION)==true)
				return true;
			else
			{
				if(owner.doJRunSetup())
				{
					 MessageBox mb=new MessageBox(JRunSetupGUI.parentFrame,
                                 "JRun configuration was successful.",
                                 "Question",
                                 owner.setupActivateListener);
					 mb.addButton("Finish").addActionListener(owner.new QuitObserver());
					 mb.show();
				}
			}
		}

		return false;
	}

	WebServiceOptionPanel(JRunSetupGUI owner_) {
		owner=owner_;
	}

	final JRunSetupGUI owner;
}
