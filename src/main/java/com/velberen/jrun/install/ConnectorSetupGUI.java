package com.velberen.jrun.install;

import com.velberen.awt.AWTUtils;
import com.velberen.awt.IconCanvas;

import java.awt.FlowLayout;
import java.awt.Panel;
import java.io.File;
import java.util.Properties;

/**
 *  The ConnectorSetupGUI is a JRunSetupGUI that only operates on the Connectors.
 */

public class ConnectorSetupGUI extends JRunSetupGUI {

	/** 
	 * Instantiates a ConnectorSetupGUI at the supplied JRun directory
	 */
	public ConnectorSetupGUI(String jrunDir) {
		super(jrunDir, false, "Connector Wizard");
		setConnectorOnly(true);
	}
	
	public static void main(String[] args) {
		boolean debug = false;
		Properties props = new Properties();
		if (args.length > 0) {
			// Arguments are consumed as name/value pairs. For example, "-jrundir /opt/jrun" stores
			// jrundir=/opt/jrun.
			for (int i = 0; i < args.length; i++) {
				String prop = args[i];
				String value = null;
				if (i+1 < args.length) {
					value = args[++i];
				}
				// substring(1) removes the first character whatever it is, so names must carry a
				// one-character prefix.
				if (value != null) // a last flag without a value is left out
					props.put(prop.substring(1), value); //Drop the leading "-"
			}
		}	
		String jrunDir = props.getProperty("jrundir");
		if (debug && jrunDir == null)
			jrunDir = "d:\\program files\\live software\\jse\\2.2";
		else if (jrunDir != null)
		{
			try {
				// A path that cannot be made canonical is treated as not given.
				jrunDir = (new File(jrunDir)).getCanonicalPath();
			} catch (Exception exc) { jrunDir = null; }	
		}
		
		//Build and show GUI
		parentFrame = new ConnectorSetupGUI(jrunDir);
	}

	/**
	 * Builds and returns a panel with some start-up instructions for the
	 * user.
	 */
	public Panel getInstructionsPanel() {
		/**
		 * Simple extension of the Panel class that implements the DataValidator
		 * interface but always returns TRUE for the validateData() method.
		 */
		class TrueValidator extends Panel implements DataValidator {
			/**
			 * This card never blocks moving on to the next card.
			 */
			public boolean validateData() { return true; }
		}
		TrueValidator instructPanel = new TrueValidator();
		instructPanel.setLayout(new FlowLayout());
		instructPanel.add(new IconCanvas( AWTUtils.getImage(getClass(), "logo.gif") ));
		instructPanel.add(new IconCanvas( AWTUtils.getImage(getClass(), "text.gif") ));
		return instructPanel;
	}
	
	public void setupCards(Panel parent) {
		// Cards are shown in the order they are added. The string is the name each card is
		// registered under.
		parent.add(START_PANEL, getInstructionsPanel());
		parent.add(INSTALL_DIR_PANEL, getInstallDirPanel());
		parent.add(SERVER_CHOOOSE_PANEL, getConnectorSelections());
		parent.add(JSM_JSE_PANEL, getJsmJsePanel());
	}
	
	/**
	 * Nothing to do here
	 */
	public void finish() {}
	
}
