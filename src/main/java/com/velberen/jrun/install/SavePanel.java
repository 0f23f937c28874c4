/*
 * Final card that runs the JSM creation on its own thread. Validating it disables navigation and
 * starts a worker that copies the template, rewrites properties files and sets ports through
 * JSMWizardHelper. The worker logs each step to the wizard's text area, then turns the Cancel
 * button into Finish and sets the wizard's success flag.
 */
package com.velberen.jrun.install;

import java.awt.Button;
import java.awt.Insets;
import java.awt.Panel;

class SavePanel extends Panel implements DataValidator {

    final JSMWizardGUI wizard;

    public Insets getInsets() {
	return (new Insets(10, 10, 10, 10));
    }

    public boolean validateData() {
	// Turn off back, next, and cancel buttons during processing
	wizard.getBackButton().setEnabled(false);
	wizard.getNextButton().setEnabled(false);
	wizard.getCancelButton().setEnabled(false);

	// The helper calls run on a separate thread, so this validation call returns at once.
	Thread t = new Thread(new doThread());
	t.start();

	// Returning false keeps the wizard on this card; the worker, not the move to another card,
	// completes the step.
	return false;
    }

    SavePanel (JSMWizardGUI wizard) {
	this.wizard = wizard;
    }

    class doThread implements Runnable {
	public void run() {
	    wizard.ta.append (System.getProperty("line.separator"));
	    wizard.ta.append ("Please wait...");
	    wizard.ta.append (System.getProperty("line.separator"));

	    try {
		// Copy files
		wizard.ta.append ("Copying files...");
		wizard.ta.append (System.getProperty("line.separator"));
		JSMWizardHelper.copyJSMDir (wizard.jrundir, 
					    wizard.jsm_src, 
					    wizard.jsm_dest);
	    
		// Modify corresponding properties files
		wizard.ta.append ("Modifying...");
		wizard.ta.append (System.getProperty("line.separator"));
		JSMWizardHelper.modifyPropsFiles (wizard.jrundir, 
						  wizard.jsm_src, 
						  wizard.jsm_dest);
	    
		// Change port numbers
		wizard.ta.append ("Configuring port numbers...");
		wizard.ta.append (System.getProperty("line.separator"));
		JSMWizardHelper.changePortNumbers (wizard.jrundir, 
						   wizard.jsm_dest, 
						   wizard.adminport,
						   wizard.proxyport,
						   wizard.webport);
		wizard.ta.append ("Done.");
		wizard.ta.append (System.getProperty("line.separator"));
	    } catch (Exception ex) {
		wizard.ta.append ("New JSM directory creation failed.");
		wizard.ta.append (System.getProperty("line.separator"));
	    }


	    Button b = wizard.getCancelButton();
	    // Relabeled as Finish, so JSMWizardGUI.actionPerformed can match the "Finish" command and
	    // close the window.
	    b.setLabel("Finish");
	    
	    b.setEnabled(true);
	    // success is set after a failure as well as after completion.
	    wizard.success = true;
	}
    }
    
}
