/*
 * Wizard page that offers the web-server connectors as a radio group and, on Next, checks that one
 * is chosen. It then adds the matching connector panel to the owner's main panel as a card named
 * "server". The group is built by the owner's getConnectorSelections; this class only reads
 * owner.serverTypes. When nothing is selected, it shows a message box through the owner's activate
 * listener and keeps the wizard on this card.
 */
package com.velberen.jrun.install;

import com.velberen.awt.MessageBox;
import com.velberen.jrun.install.apache.ApacheConnectorPanel;
import com.velberen.jrun.install.iis.IISConnectorPanel;
import com.velberen.jrun.install.nes.NESConnectorPanel;
import com.velberen.jrun.install.wsapi.WSAPIConnectorPanel;

import java.awt.Checkbox;
import java.awt.Insets;
import java.awt.Panel;

// a panel for choosing which connector to install
class ConnectorSelections extends Panel implements DataValidator {

	public Insets getInsets()
	{
		return new Insets(10,10,10,10);
	}

	public boolean validateData() 
	{
		boolean error = false;
		Checkbox c = owner.serverTypes.getSelectedCheckbox();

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
			String name = c.getLabel();
			Panel p=null;

			// The chosen checkbox label is compared with the owner's connector label constants,
			// and each branch passes the owner's install directory and parent frame to the panel
			// it builds.
			if(name.equals(JRunSetupGUI.IIS))
				p=new IISConnectorPanel(
					((JRunSetupGUI)JRunSetupGUI.parentFrame).getInstallDirectory(),
					JRunSetupGUI.parentFrame);
			else if(name.equals(JRunSetupGUI.WEBSITE))
				p=new WSAPIConnectorPanel(
					((JRunSetupGUI)JRunSetupGUI.parentFrame).getInstallDirectory(),
					JRunSetupGUI.parentFrame);
			else if(name.equals(JRunSetupGUI.NSAPI))
				p=new NESConnectorPanel(
					((JRunSetupGUI)JRunSetupGUI.parentFrame).getInstallDirectory(),
					JRunSetupGUI.parentFrame);
			else if(name.equals(JRunSetupGUI.APACHE))
				p=new ApacheConnectorPanel(
					((JRunSetupGUI)JRunSetupGUI.parentFrame).getInstallDirectory(),
					JRunSetupGUI.parentFrame);

			// The card is added before returning true, so the goNext that actionPerformed calls
			// next sees the new card in the layout.
			owner.mainPanel.add("server",p);
		}

		return true;
	}

	ConnectorSelections(JRunSetupGUI owner_) {
		owner=owner_;
	}

	final JRunSetupGUI owner;
}
