package com.velberen.jrun.install;

import java.awt.Panel;

class TrueValidator extends Panel implements DataValidator {
  final JSMWizardGUI wizard;

  /**
   * Nothing to check on this card, so it always accepts.
   */
  public boolean validateData() {
    return true;
  }

  TrueValidator (JSMWizardGUI wizard_) {
    wizard = wizard_;
  }  
}
