package com.velberen.jrun.install;

import com.velberen.awt.MessageBox;

import java.awt.Insets;
import java.awt.Panel;
import java.io.File;

class InstallDirPanel extends Panel implements DataValidator {

    final JSMWizardGUI wizard;


    public Insets getInsets() {
        return (new Insets(10, 10, 10, 10));
    }

    public boolean validateData() {
        // Accepts only an existing directory holding lib/jrun.jar; for "C:\JRun" that is
        // "C:\JRun\lib\jrun.jar". An empty entry is rejected.
        wizard.installDirectory = wizard.installDirInput.getText().trim();

        File f = new File(wizard.installDirectory);
        File f2 = new File(wizard.installDirectory + File.separator + "lib" + File.separator + "jrun.jar");

        if ((wizard.installDirectory == null) ||
            (wizard.installDirectory.equals("")) ||
            !f.isDirectory() || !f2.exists()) {
            MessageBox mb = new MessageBox(JRunSetupGUI.parentFrame, "An invalid directory was entered", "Information",
                                           0, null);

            mb.show();
            return false;
        }

        // Later steps use this path as the JRun root.
        wizard.jrundir = (f.toString());

        return true;
    }

    InstallDirPanel(JSMWizardGUI wizard) {
        this.wizard = wizard;
    }
}
