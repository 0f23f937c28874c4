/*
 * Card panel whose validation always passes, for either the JSM or the JVM wizard, so its card
 * never blocks Next.
 */
package com.velberen.jrun.install;

import java.awt.Panel;

class TrueValidator extends Panel implements DataValidator {
  final JRunSetupGUI wizard;

  public boolean validateData() {
    return true;
  }

  TrueValidator (JSMWizardGUI wizard_) {
    wizard = wizard_;
  }  

  TrueValidator(final JVMWizardGUI wizard) {
    this.wizard = wizard;
  }
}
