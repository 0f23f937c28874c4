package com.velberen.jrun.install;

import com.velberen.awt.MessageBox;
import com.velberen.util.OrderedProperties;

import java.awt.Insets;
import java.awt.Panel;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

    /**
     * JSM directory card. Validating it checks the directory and loads the three property files
     * into the wizard.
     */
    class InstallDirPanel extends Panel implements DataValidator
    {

        /**
         * Last load failure, or null after a successful load.
         */
        private Exception e = null;
        final JVMWizardGUI wizard;

        public Insets getInsets() {
            return (new Insets(10, 10, 10, 10));
        }

        public boolean validateData() {
            // Retrying the unchanged directory after a failed load is refused without loading
            // again.
            if(wizard.installDirectory.equals(wizard.installDirInput.getText().trim()) && e != null) {
                MessageBox m = new MessageBox(null, "Loading property files failed. Please try a different jsm directory.",
                                              "Error", 0, null);
                m.addActionListener(wizard.new QuitObserver());
                m.show();
                return false;
            }
            wizard.installDirectory = wizard.installDirInput.getText().trim();
            File dir = new File(wizard.installDirectory);
            // The directory must exist, with jrun.jar in lib beside it. E.g. "C:\JRun\jsm-default"
            // needs "C:\JRun\jsm-default\..\lib\jrun.jar".
            File jrunfile = new File(wizard.installDirectory + File.separator + ".."  + File.separator + "lib" + File.separator + "jrun.jar");
            if (wizard.installDirectory != null && !wizard.installDirectory.equals("") &&
                dir.isDirectory() && jrunfile.exists())
            {
                try {
                    // Each field is replaced before its file is read. A failure part-way leaves
                    // the earlier files loaded and the later fields as they were.
                    wizard.jsmprops = (OrderedProperties)
                        new OrderedProperties();

                    InputStream in = new FileInputStream(
                        wizard.installDirectory + File.separator +
                        "properties" + File.separator + "jsm.properties");
                    wizard.jsmprops.load(in);
                    in.close();

                    wizard.jsejspprops = (OrderedProperties)
                        new OrderedProperties();

                    InputStream injse = new FileInputStream(
                        wizard.installDirectory + File.separator +
                        "services" + File.separator + "jse" + File.separator +
                        "properties" + File.separator + "jsp.properties");
                    wizard.jsejspprops.load(injse);
                    injse.close();

                    wizard.jsewebjspprops = (OrderedProperties)
                        new OrderedProperties();

                    InputStream injseweb = new FileInputStream(
                        wizard.installDirectory + File.separator +
                        "services" + File.separator + "jseweb" + File.separator +
                        "properties" + File.separator + "jsp.properties");
                    wizard.jsewebjspprops.load(injseweb);

                    injseweb.close();

                    // The JVM card is entered with Next disabled until Test JVM succeeds.
                    wizard.getNextButton().setEnabled(false);

                    e = null;
                    return true;
                } catch (Exception fe) {
                    e = fe;
                    //loading the property files failed
                    MessageBox m = new MessageBox(null, "Loading property files failed. Please try a different jsm directory.",
                                                  "Error", 0, null);

                    m.addActionListener(wizard.new QuitObserver());
                    m.show();
                    return false;
                }
            } else {
                new MessageBox(JRunSetupGUI.parentFrame, "An invalid directory was entered", "Information",
                               0, null).show();
                return false;
            }
        }

        InstallDirPanel(final JVMWizardGUI wizard) {
            this.wizard = wizard;
        }
    }
