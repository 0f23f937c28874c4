/*
 * Wizard card that builds the destination name by putting "jsm-" before the trimmed name field,
 * and refuses to advance when that equals the source template path.
 */
package com.velberen.jrun.install;

import com.velberen.awt.MessageBox;

import java.awt.Insets;
import java.awt.Panel;

class NewJSMPanel extends Panel implements DataValidator {

    final JSMWizardGUI wizard;


    public Insets getInsets() {
        return (new Insets(10, 10, 10, 10));
    }

    public boolean validateData() {
        wizard.jsm_dest = "jsm-" + wizard.newjsm_tf.getText().trim();

        if (wizard.jsm_dest.equals(wizard.jsm_src)) {
            MessageBox mb = new MessageBox(null,
                                           "Source and destination directories must be different.",
                                           "Error", 0, null);
            // If this error box reports yes or finish, the attached QuitObserver closes the whole
            // wizard.
            mb.addActionListener(wizard.new QuitObserver());
            mb.show();

            return false;
        }

        return true;
    }

    NewJSMPanel(JSMWizardGUI wizard) {
        this.wizard = wizard;
    }
}
