/*
 * License-key page that refreshes the key from an existing install each time it is shown. On Next,
 * a non-empty key must pass LicenseInfo.isValid and marks the install pro. An empty key marks it
 * non-pro and tells the card layout to skip a component.
 */
package com.velberen.jrun.install;

import com.velberen.awt.MessageBox;

import java.awt.Insets;
import java.awt.Panel;

// a panel class for the LicenseInfo setup
class LicensePanel extends Panel implements DataValidator {

	public Insets getInsets()
	{
		return new Insets(10,10,10,10);
	}

	public boolean validateData() 
	{	
		String key = owner.licenseKeyInput.getText();
		if(key!=null && !key.equals(""))
		{
			owner.licenseInfo=new LicenseInfo(key);
			if(!owner.licenseInfo.isValid())
			{
				new MessageBox(JRunSetupGUI.parentFrame,
							"Please enter a valid JRun license key.",
							"Information",
							0,
							owner.setupActivateListener).show();
				return false;
			}
			owner.isPro=true;
		}
		else
		{
			owner.isPro=false;
			owner.cardLayout.skipComponent();
		}
		return true;
	}

	LicensePanel(JRunSetupGUI owner_) {
		owner=owner_;
	}

	public void show() 
	{
		// The key is filled in before the panel appears, so the field shows any installed license.
		owner.setLicenseText();
		super.show();
	}

	final JRunSetupGUI owner;
}
