package com.velberen.jrun.install;

import com.velberen.awt.MessageBox;
import com.velberen.util.OrderedProperties;

import java.awt.Insets;
import java.awt.Panel;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * Save card. Validating it backs up the three property files and writes the new values. It then
 * restores the in-memory properties, so the wizard's copies hold what was loaded.
 */
class SavePanel extends Panel implements DataValidator
{
    final JVMWizardGUI wizard;

    /**
     * 10-pixel margin on every side.
     */
    public Insets getInsets() {
        return (new Insets(10, 10, 10, 10));
    }

  /**
   * @return true if data is valid for panel, false otherwise
   */
  public boolean validateData() {

        // Returns true only when all backups and all three saves succeed. After that, Cancel
        // becomes Finish and Back and Next are disabled.
        boolean validData;

        OrderedProperties orig_jsm = new OrderedProperties();
        OrderedProperties orig_jsejsp = new OrderedProperties();
        OrderedProperties orig_jsewebjsp = new OrderedProperties();

        wizard.ta.setText("");

        // Backups come first; if any of them fails, nothing is saved. Each .bak is written from
        // the loaded in-memory properties, not copied from the file.
        try {
                //backup properties
                wizard.ta.append("Backup properties/jsm.properties to jsm.properties.bak...");
                wizard.ta.append(System.getProperty("line.separator"));

		OutputStream out = new FileOutputStream(wizard.installDirectory +
			  File.separator + "properties" + File.separator +
			  "jsm.properties.bak");
                 wizard.jsmprops.save(out, null);
		   out.close();

               wizard.ta.append("Done.");
               wizard.ta.append(System.getProperty("line.separator"));

               wizard.ta.append("Backup services/jse/properties/jsp.properties to jsp.properties.bak...");
               wizard.ta.append(System.getProperty("line.separator"));

               out = new FileOutputStream(wizard.installDirectory + File.separator + "services" +
                                          File.separator + "jse" + File.separator + "properties" +
                                          File.separator + "jsp.properties.bak");
                 wizard.jsejspprops.save(out, null);
               out.close();

               wizard.ta.append("Done.");
               wizard.ta.append(System.getProperty("line.separator"));

               wizard.ta.append("Backup services/jseweb/properties/jsp.properties to jsp.properties.bak...");
               wizard.ta.append(System.getProperty("line.separator"));

               out = new FileOutputStream(wizard.installDirectory + File.separator + "services" +
                                          File.separator + "jseweb" + File.separator + "properties" +
                                          File.separator + "jsp.properties.bak");
                 wizard.jsewebjspprops.save(out, null);
               out.close();

               wizard.ta.append("Done.");
               wizard.ta.append(System.getProperty("line.separator"));

        } catch (Exception ee) {

                 MessageBox backup_box = new MessageBox(null,
                            "Property files backup failed. Please quit" +
                            " the wizard.",
                            "Error", 0, null);
                 backup_box.addActionListener(wizard.new QuitObserver());
                 backup_box.show();

                 return false;
        }

        try {
            wizard.ta.append("Saving jsm.properties...");
            wizard.ta.append(System.getProperty("line.separator"));

            //remember the original jsm.properties values
            Enumeration e = wizard.jsmprops.keys();
             while( e.hasMoreElements()) {
                 Object key = e.nextElement();
                 Object object = wizard.jsmprops.get(key);
                 orig_jsm.put(key, object);
             }

            // Only these three keys change in jsm.properties.
            wizard.jsmprops.put("java.exe", wizard.final_jvm_choice);

            wizard.jsmprops.put("java.args", wizard.final_javaargs );

            wizard.jsmprops.put("java.classpath", wizard.final_javacp);

		OutputStream outjsm;
           outjsm = new FileOutputStream(wizard.installDirectory +
                                             File.separator + "properties" + File.separator + "jsm.properties");
            wizard.jsmprops.save(outjsm, null);
		  outjsm.close();

            wizard.ta.append("Done.");
            wizard.ta.append(System.getProperty("line.separator"));

            wizard.ta.append("Saving jsp.properties...");
            wizard.ta.append(System.getProperty("line.separator"));

            //remember the original jsp.properties values
            e = wizard.jsejspprops.keys();
            while( e.hasMoreElements()) {
                  Object key = e.nextElement();
                  Object object = wizard.jsejspprops.get(key);
                  orig_jsejsp.put(key, object);
            }

            // Compiler path followed by its options, e.g. "/jdk/bin/javac -nowarn -classpath %c -d
            // %d %f".
            wizard.jsejspprops.put("compiler", wizard.final_javac_choice + wizard.final_javac_cmdoptions);


		OutputStream outfile = new FileOutputStream(wizard.installDirectory +
                                                              File.separator + "services" +
                                                              File.separator + "jse" +
                                                              File.separator + "properties" +
                                                              File.separator + "jsp.properties");

            wizard.jsejspprops.save(outfile, null);
		  outfile.close();

            wizard.ta.append("Done.");
            wizard.ta.append(System.getProperty("line.separator"));

            wizard.ta.append("Saving jsp.properties...");
            wizard.ta.append(System.getProperty("line.separator"));

            //remember the original jsp.properties values
            e = wizard.jsewebjspprops.keys();
            while( e.hasMoreElements()) {
                  Object key = e.nextElement();
                  Object object = wizard.jsewebjspprops.get(key);
                  orig_jsewebjsp.put(key, object);
            }

            wizard.jsewebjspprops.put("compiler", wizard.final_javac_choice + wizard.final_javac_cmdoptions);

		OutputStream fileout = new FileOutputStream(wizard.installDirectory +
                                                              File.separator + "services" +
                                                              File.separator + "jseweb" +
                                                              File.separator + "properties" +
                                                              File.separator + "jsp.properties");

            wizard.jsewebjspprops.save(fileout, null);
		  fileout.close();

            wizard.ta.append("Done.");
            wizard.ta.append(System.getProperty("line.separator"));

            // The relabelled button now sends "Finish", which actionPerformed and QuitObserver
            // treat as closing.
            wizard.getCancelButton().setLabel("Finish");

            wizard.getBackButton().setEnabled(false);
            wizard.getNextButton().setEnabled(false);
            validData = true;

        } catch (Exception ee) {

                 //file save operation failed
                 MessageBox save_failbox = new MessageBox(null,
                            "Saving property files failed. Please quit" +
                            " the wizard.",
                            "Error", 0, null);
                 save_failbox.addActionListener(wizard.new QuitObserver());
                 save_failbox.show();

                 validData = false;

        } finally {
            //restore the original in-memory properties
            Enumeration e = orig_jsm.keys();
            while( e.hasMoreElements()) {
                 Object key = e.nextElement();
                 Object object = orig_jsm.get(key);
                 wizard.jsmprops.put(key, object);
            }

            e = orig_jsejsp.keys();
            while( e.hasMoreElements()) {
                  Object key = e.nextElement();
                  Object object = orig_jsejsp.get(key);
                  wizard.jsejspprops.put(key, object);
            }

            e = orig_jsewebjsp.keys();
            while( e.hasMoreElements()) {
                  Object key = e.nextElement();
                  Object object = orig_jsewebjsp.get(key);
                  wizard.jsewebjspprops.put(key, object);
            }
        }

        return validData;
  }

  SavePanel(final JVMWizardGUI wizard) {
    this.wizard = wizard;
  }
}
