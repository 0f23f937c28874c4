/*
 * Validation hook for the wizard's JVM selection card. It refuses to advance until both a JVM and
 * a compiler have been chosen. When both are set, it writes a preview of the property changes into
 * the wizard's shared summary area. All of its state lives in the wizard object passed to the
 * constructor.
 */
package com.velberen.jrun.install;

import java.awt.Insets;
import java.awt.Panel;

class JVMPanel extends Panel implements DataValidator
{

  final JVMWizardGUI wizard;

  public Insets getInsets() {
    return (new Insets(10, 10, 10, 10));
  }

  /**
   * Returns false while final_jvm_choice or final_javac_choice is still the empty string, which is
   * what every failed Test JVM probe leaves behind. ta must already exist, so the save card has to
   * have been built before this runs.
   */
  public boolean validateData()
  {
    if( (wizard.final_jvm_choice.equals("")) ||
        (wizard.final_javac_choice.equals("")) ) {
      return false;
    } else {
      // setText replaces anything left from an earlier visit. Each following line mirrors a value
      // that SavePanel.validateData later writes. The compiler line is the path with the options
      // appended, e.g. a javac path followed by " -nowarn -classpath %c -d %d %f".
      wizard.ta.setText("Summary of changes that JVM wizard is going to make:");
      wizard.ta.append(System.getProperty("line.separator"));
      wizard.ta.append(System.getProperty("line.separator"));
      wizard.ta.append("In properties/jsm.properties,");
      wizard.ta.append(System.getProperty("line.separator"));
      wizard.ta.append(System.getProperty("line.separator"));
      wizard.ta.append("java.exe=" + wizard.final_jvm_choice);
      wizard.ta.append(System.getProperty("line.separator"));
      wizard.ta.append("java.args=" + wizard.final_javaargs);
      wizard.ta.append(System.getProperty("line.separator"));
      wizard.ta.append("java.classpath=" + wizard.final_javacp);
      wizard.ta.append(System.getProperty("line.separator"));
      wizard.ta.append(System.getProperty("line.separator"));
      wizard.ta.append("In services/jse/properties/jsp.properties,");
      wizard.ta.append(System.getProperty("line.separator"));
      wizard.ta.append(System.getProperty("line.separator"));
      wizard.ta.append("compiler=" + wizard.final_javac_choice + wizard.final_javac_cmdoptions);
      wizard.ta.append(System.getProperty("line.separator"));
      wizard.ta.append(System.getProperty("line.separator"));
      wizard.ta.append("In services/jseweb/properties/jsp.properties,");
      wizard.ta.append(System.getProperty("line.separator"));
      wizard.ta.append(System.getProperty("line.separator"));
      wizard.ta.append("compiler=" + wizard.final_javac_choice + wizard.final_javac_cmdoptions);
      wizard.ta.append(System.getProperty("line.separator"));
      wizard.ta.append(System.getProperty("line.separator"));

      return true;
    }
  }

    JVMPanel(final JVMWizardGUI wizard) {
      this.wizard = wizard;
    }
}
