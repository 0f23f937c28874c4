/*
 * Presents a three-card AWT wizard that registers or removes one JSM instance as an NT service.
 * setupCards installs an instructions card, a JRun root card and a service card, in that order.
 * The superclass handles Next and Back, and each card implements DataValidator. Validating the
 * root card stores jrundir and fills jsm_choice with the instance names found there. The service
 * card then uses that choice to call JSMServiceWizardHelper. Finish and QuitObserver share one
 * close path: dispose, send a WINDOW_CLOSED event, and exit the VM only in application mode.
 */
package com.velberen.jrun.install;

import com.velberen.awt.AWTUtils;
import com.velberen.awt.Box;
import com.velberen.awt.IconCanvas;
import com.velberen.awt.MessageBox;
import com.velberen.awt.MultiLineLabel;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;

/**
 * Install JSM instances as NT Services (GUI)
 */
public class JSMServiceWizardGUI extends JRunSetupGUI implements ActionListener, WindowListener {
    /**
     * True only when started from main; only then do Finish and QuitObserver call System.exit.
     */
    public boolean app_mode;
    /**
     * Starts as the root passed to the constructor, which pre-fills the directory field. It is
     * replaced by the validated root when the root card passes.
     */
    public String jrundir;
    /**
     * Directory name of the chosen instance: the selected Choice item with jsm- put back in front.
     */
    public String jsm_src;
    /**
     * Pre-built WINDOW_CLOSED event passed to processWindowEvent after dispose, so registered
     * window listeners are told of the close.
     */
    WindowEvent winevt;
    public static final String JSM_SERVICE_PANEL = "jsmservice";
    /**
     * Holds instance names without their jsm- prefix. It is created in getJSMServicePanel but
     * refilled by the root card's validateData, so both cards must exist before that validation
     * runs.
     */
    Choice jsm_choice;
    /**
     * Register and Remove share one CheckboxGroup, so selecting one clears the other.
     */
    Checkbox register;
    Checkbox remove;

    public JSMServiceWizardGUI(String _jrunRoot) {
        this(_jrunRoot, false);
    }

    public JSMServiceWizardGUI(String _jrunRoot, boolean appmode) {
        super(_jrunRoot, false, "JSM Service Wizard");
        app_mode = appmode;
        jrundir = _jrunRoot;
        addWindowListener(this);
        winevt = new WindowEvent(this, WindowEvent.WINDOW_CLOSED);
    }

    protected void processWindowEvent(WindowEvent e) {
        super.processWindowEvent(e);
    }

    public void windowClosing(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }

    /**
     * More than one argument prints usage and exits; a construction failure exits with status 1.
     * The wizard is kept in the static parentFrame, which the root card's error dialog uses as its
     * owner.
     */
    public static void main(String args[]) {
        String _jrunRoot = "";
        if (args.length > 1) {
            System.out
                    .println("Usage: java com.velberen.jrun.install.JSMServiceWizardGUI [JRun root directory]");
            System.exit(0);
        }
        if (args.length != 0) {
            _jrunRoot = args[0];
        }
        try {
            parentFrame = new JSMServiceWizardGUI(_jrunRoot, true);
        } catch (Exception e) {
            System.exit(1);
        }
    }

    public void actionPerformed(ActionEvent evt) {
        String result = evt.getActionCommand();
        // Commands are compared with the exact button labels, including padding spaces. The
        // service card relabels the Cancel button to Finish, which routes its next press into this
        // branch.
        if (result.equals("Finish")) {
            dispose();
            processWindowEvent(winevt);
            if (app_mode)
                System.exit(0);
        } else if (result.equals("  Next > ")) {
            super.actionPerformed(evt);
        } else if (result.equals(" < Back ")) {
            super.actionPerformed(evt);
        } else if (result.equals(" Cancel ")) {
            // Cancel asks for confirmation; QuitObserver closes the wizard only on a yes answer.
            MessageBox msg_box = new MessageBox(this, "Are you sure you want to quit?",
                    "Question", 1, null);
            msg_box.addActionListener(new QuitObserver());
            msg_box.show();
        }
    }

    public void windowOpened(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public Panel getInstructionsPanel() {
        // Panel that always validates
        class TrueValidator extends Panel implements DataValidator {
            public boolean validateData() {
                return true;
            }

            TrueValidator() {
            }
        }
        TrueValidator panel = new TrueValidator();
        panel.setLayout(new FlowLayout());
        panel
                .add(new IconCanvas(AWTUtils.getImage(getClass(),
                        "logo.gif")));
        panel
                .add(new MultiLineLabel(
                        "This wizard allows you to register or remove a JSM as a NT Service.\n",
                        false));
        return panel;
    }

    public Panel getInstallDirPanel() {
        // Validates the JRun root directory and lists its JSM instances
        class InstallDirPanel extends Panel implements DataValidator {
            public java.awt.Insets getInsets() {
                return new java.awt.Insets(10, 10, 10, 10);
            }

            public boolean validateData() {
                // The trimmed text is kept in installDirectory so that rebuilding this card
                // restores it (see the setText calls below).
                installDirectory = installDirInput.getText().trim();
                File root_dir = new File(installDirectory);
                File jrun_jar = new File(installDirectory + File.separator
                        + "lib" + File.separator + "jrun.jar");
                // A directory passes only if it contains lib/jrun.jar. Otherwise a dialog is shown
                // and false is returned, leaving jrundir and the instance list unchanged.
                if (installDirectory == null || installDirectory.equals("")
                        || !root_dir.isDirectory() || !jrun_jar.exists()) {
                    MessageBox msg_box = new MessageBox(
                            JRunSetupGUI.parentFrame,
                            "An invalid directory was entered",
                            "Information", 0, null);
                    msg_box.show();
                    return false;
                }
                jrundir = root_dir.toString();
                // Clearing first removes the blank placeholder and stops a repeated pass from
                // duplicating entries. For example, a root listing jsm-default and lib yields the
                // single item default. Entries are matched by name prefix only and are not checked
                // to be directories.
                jsm_choice.removeAll();
                String[] filenames = root_dir.list();
                for (int i = 0; i < filenames.length; i++) {
                    if (filenames[i].startsWith("jsm-")) {
                        jsm_choice.addItem(filenames[i].substring(4));
                    }
                }
                return true;
            }

            InstallDirPanel() {
            }
        }
        Button browse_button;
        Panel jrDir = new Panel();
        jrDir.add(installDirInput = new TextField(35));
        jrDir.add(browse_button = new Button("Browse"));
        browse_button.setFont(new Font("Times", Font.BOLD, 12));
        Box b1 = new Box(jrDir, "JRun root directory");
        browse_button
                .addActionListener(new BrowseListener(browse_button,
                        installDirInput));
        Panel intro = new Panel();
        intro.add(b1);
        // Info panel
        MultiLineLabel jrLabel = new MultiLineLabel(
                "Please enter the absolute path to your JRun root directory. An example\n"
                        + "would be C:\\JRun", false);
        InstallDirPanel panel = new InstallDirPanel();
        panel.setLayout(new GridLayout(2, 1));
        panel.add(jrLabel);
        panel.add(intro);
        // jrundir supplies the first value; a directory entered earlier, if any, replaces it.
        installDirInput.setText(jrundir);
        if (installDirectory != null && installDirInput != null) {
            installDirInput.setText(installDirectory);
        }
        return panel;
    }

    /**
     * Card order is page order. The service card depends on the root card having filled
     * jsm_choice.
     */
    public void setupCards(Panel cardPanel) {
        cardPanel.add("start", getInstructionsPanel());
        cardPanel.add("installdir", getInstallDirPanel());
        cardPanel.add(JSM_SERVICE_PANEL, getJSMServicePanel());
    }

    public void windowIconified(WindowEvent e) {
    }

    public void finish() {
    }

    public Panel getJSMServicePanel() {
        // JSMServicePanel class
        class JSMServicePanel extends Panel implements DataValidator {
            public java.awt.Insets getInsets() {
                return new java.awt.Insets(10, 10, 10, 10);
            }

            public boolean validateData() {
                // Register or remove the chosen JSM
                String jsm_exe = jrundir + File.separator + "bin"
                        + File.separator + "jsm.exe";
                // Restores the prefix stripped when the list was filled, so default becomes
                // jsm-default.
                jsm_src = "jsm-" + jsm_choice.getSelectedItem();
                boolean registerit = register.getState();
                boolean removeit = remove.getState();
                try {
                    // The group normally leaves exactly one box set. If neither branch matches,
                    // nothing runs, yet the card still returns true.
                    if (registerit && !removeit) {
                        JSMServiceWizardHelper.register(jsm_exe, jsm_src,
                                jrundir + File.separator + jsm_src);
                        MessageBox msg_box = new MessageBox(null,
                                jsm_src + " installed as NT service",
                                "Information", 0,
                                null);
                        msg_box.addActionListener(new QuitObserver());
                        msg_box.show();
                    } else if (!registerit && removeit) {
                        JSMServiceWizardHelper.remove(jsm_exe, jsm_src);
                        MessageBox msg_box = new MessageBox(null,
                                jsm_src + " NT service removed",
                                "Information", 0,
                                null);
                        msg_box.addActionListener(new QuitObserver());
                        msg_box.show();
                    }
                } catch (Exception e) {
                    MessageBox msg_box = new MessageBox(null,
                            "Error installing/removing " + jsm_src
                                    + " as NT service", "Error",
                            0, null);
                    msg_box.addActionListener(new QuitObserver());
                    msg_box.show();
                }
                // This card always returns true. Relabelling Cancel to Finish turns the remaining
                // button into the exit handled by actionPerformed.
                getCancelButton().setLabel("Finish");
                return true;
            }

            JSMServicePanel() {
            }
        }
        Panel jsmDir = new Panel();
        jsmDir.add(jsm_choice = new Choice());
        // Blank placeholder entry; the root card's validateData removes it with removeAll before
        // adding the real instances.
        jsm_choice.addItem("                   ");
        Box b1 = new Box(jsmDir, "JSM Instance(s)");
        Panel regDir = new Panel();
        regDir.setLayout(new FlowLayout());
        CheckboxGroup cbg = new CheckboxGroup();
        regDir.add(register = new Checkbox("Register", cbg, true));
        regDir.add(remove = new Checkbox("Remove", cbg, false));
        Box b2 = new Box(regDir, "NT Service");
        Panel intro = new Panel();
        intro.add(b1);
        intro.add(b2);
        // Info panel
        MultiLineLabel jsmLabel = new MultiLineLabel(
                "Please choose a JSM to register or remove as a NT service. Click \"Next\" to\n"
                        + "continue.", false);
        JSMServicePanel panel = new JSMServicePanel();
        panel.setLayout(new GridLayout(2, 1));
        panel.add(jsmLabel);
        panel.add(intro);
        return panel;
    }

    class QuitObserver implements ActionListener {
        QuitObserver() {
        }

        public void actionPerformed(ActionEvent evt) {
            String result = evt.getActionCommand();
            // Matches yes from the quit confirmation, or finish, case-insensitively; any other
            // command leaves the wizard open.
            if (result.equalsIgnoreCase("yes")
                    || result.equalsIgnoreCase("finish")) {
                dispose();
                processWindowEvent(winevt);
                if (app_mode)
                    System.exit(0);
            }
        }
    }
}
