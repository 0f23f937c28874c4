/*
 * Wizard card that copies the trimmed proxy-port text into the wizard's proxyport field on
 * validation, and never rejects the input.
 */
package com.velberen.jrun.install;

import java.awt.Insets;
import java.awt.Panel;

class ProxyPortPanel extends Panel implements DataValidator {

    final JSMWizardGUI wizard;


    public Insets getInsets() {
        return (new Insets(10, 10, 10, 10));
    }

    public boolean validateData() {
        wizard.proxyport = wizard.proxyport_tf.getText().trim();

        return true;
    }

    ProxyPortPanel(JSMWizardGUI wizard) {
        this.wizard = wizard;
    }
}
