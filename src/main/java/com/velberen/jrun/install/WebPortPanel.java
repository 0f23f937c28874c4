/*
 * Last input card: it stores the trimmed web port and writes a summary of the new JSM path and all
 * three port values into the save card's text area for review before the final step.
 */
package com.velberen.jrun.install;

import java.awt.Insets;
import java.awt.Panel;
import java.io.File;

class WebPortPanel extends Panel implements DataValidator {

    final JSMWizardGUI wizard;


    public Insets getInsets() {
	return (new Insets(10, 10, 10, 10));
    }

    public boolean validateData() {
	wizard.webport = wizard.webport_tf.getText().trim();

	// setText replaces any earlier summary, so going Back and forward again shows only the latest
	// values instead of a second copy.
	wizard.ta.setText ("New JSM Directory: " + wizard.jrundir + File.separator + 
			  wizard.jsm_dest);
	wizard.ta.append (System.getProperty("line.separator"));
	wizard.ta.append (System.getProperty("line.separator"));
	wizard.ta.append ("Server Manager Admin Port Number: " + wizard.adminport);
	wizard.ta.append (System.getProperty("line.separator"));
	wizard.ta.append ("JRun Connector Proxy Port Number: " + wizard.proxyport);
	wizard.ta.append (System.getProperty("line.separator"));
	wizard.ta.append ("JRun Web Server Port Number: " + wizard.webport);
	wizard.ta.append (System.getProperty("line.separator"));
	
	return true;
    }

    WebPortPanel (JSMWizardGUI wizard) {
	this.wizard = wizard;
    }
}
