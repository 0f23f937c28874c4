package com.velberen.jrun.install;

import java.awt.Panel;

/**
 * Instruction card validator. The card takes no input, so leaving it is always allowed.
 */
class TrueValidator extends Panel implements DataValidator
{
    final JVMWizardGUI wizard;

  /**
   * @return true if data is valid for panel, false otherwise
   */
  public boolean validateData() {
      return true;
  }

  TrueValidator(final JVMWizardGUI wizard) {
    this.wizard = wizard;
  }
}
