/*
 * Wizard card that copies the trimmed admin-port text into the wizard's adminport field on
 * validation, and never rejects the input.
 */
package com.velberen.jrun.install;

import java.awt.Insets;
import java.awt.Panel;

class AdminPortPanel extends Panel implements DataValidator {

    final JSMWizardGUI wizard;


    public Insets getInsets() {
        return (new Insets(10, 10, 10, 10));
    }

    public boolean validateData() {
        wizard.adminport = wizard.adminport_tf.getText().trim();

        return true;
    }

    AdminPortPanel(JSMWizardGUI wizard) {
        this.wizard = wizard;
    }
}
