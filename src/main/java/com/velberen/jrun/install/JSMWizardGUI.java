/*
 * Builds and drives a card-based AWT wizard that creates a new JSM directory from a template under
 * a JRun root and sets its admin, proxy and web port numbers. setupCards registers the cards in
 * order: instructions, root directory, new JSM name, admin port, proxy port, web port and save.
 * Each card panel implements DataValidator and, when validated, copies its text field into the
 * public fields here. Later cards and SavePanel's worker then read jrundir, jsm_dest and the port
 * values that earlier cards set. actionPerformed passes Next and Back to the superclass, handles
 * Finish and Cancel itself, and exits the JVM only when app_mode is set.
 */
package com.velberen.jrun.install;

import com.velberen.awt.AWTUtils;
import com.velberen.awt.Box;
import com.velberen.awt.IconCanvas;
import com.velberen.awt.MessageBox;
import com.velberen.awt.MultiLineLabel;

import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;

public class JSMWizardGUI extends JRunSetupGUI implements ActionListener, WindowListener {
    /**
     * When true the wizard runs as a standalone program, so Finish or a confirmed quit also calls
     * System.exit(0).
     */
    public boolean app_mode;
    /**
     * Prebuilt WINDOW_CLOSED event that actionPerformed and QuitObserver pass to
     * processWindowEvent after dispose, so window listeners are told the frame closed.
     */
    WindowEvent winevt;
    /**
     * JRun root directory; it starts as the constructor argument and InstallDirPanel replaces it
     * with the accepted path.
     */
    public String jrundir = "";
    /**
     * Template directory, relative to jrundir, that SavePanel copies from; NewJSMPanel rejects a
     * destination equal to it.
     */
    public String jsm_src = "lib" + File.separator + "template";
    /**
     * Set by NewJSMPanel as "jsm-" plus the trimmed name, e.g. input " test " gives "jsm-test".
     */
    public String jsm_dest;
    /**
     * Port strings are stored trimmed by their cards, with no numeric check, and passed as text to
     * JSMWizardHelper.changePortNumbers.
     */
    public String adminport;
    public String proxyport;
    public String webport;
    /**
     * Set by SavePanel's worker when processing ends; actionPerformed checks it after a Next click
     * to keep Back and Next disabled.
     */
    boolean success = false;

    /* Cards */
    public static final String WEB_PORT_PANEL = "jws";
    public static final String PROXY_PORT_PANEL = "jcp";
    public static final String ADMIN_PORT_PANEL = "admin";
    public static final String NEW_JSM_PANEL = "newjsm";
    public static final String SAVE_PANEL = "save";

    /* Card components */
    TextField adminport_tf;
    /**
     * Each field is assigned when its card is built, so it stays null until setupCards has run.
     */
    TextField proxyport_tf;
    TextField webport_tf;
    TextField newjsm_tf;
    /**
     * Save-card text area; WebPortPanel writes the summary into it and SavePanel's worker appends
     * progress lines.
     */
    TextArea ta;

    /**
     * Wizard Card
     */
    public Panel getWebPortPanel() {
        Panel p = new Panel();
        // Assigning inside add keeps a reference so WebPortPanel.validateData can read the typed
        // port.
        p.add(webport_tf = new TextField(45));
        Box b = new Box(p, "JRun Web Server Port Number");

        Panel panel = new Panel();
        panel.setLayout(new FlowLayout());
        panel.add(b);

        MultiLineLabel mll = new MultiLineLabel
            ("Please enter JRun Web Server Port Number. Please make sure that this new\nport number is not being used by another process in your system, including\nanother JSM.",
             false);
        // WebPortPanel is both the card and its validator; the two-row grid stacks the
        // instructions above the boxed field.
        WebPortPanel wizardPanel = new WebPortPanel(this);
        wizardPanel.setLayout(new GridLayout(2, 1));

        wizardPanel.add(mll);
        wizardPanel.add(panel);

        return (wizardPanel);
    }

    /**
     * Wizard Card
     */
    public Panel getSavePanel() {
        SavePanel wizardPanel = new SavePanel(this);
        // The text area is created only here, so WebPortPanel's summary depends on this card
        // having been built; setupCards builds every card in one pass.
        ta = new TextArea("", 18, 55, TextArea.SCROLLBARS_VERTICAL_ONLY);
        // Read-only so the user cannot edit the summary or the progress log.
        ta.setEditable(false);
        MultiLineLabel mll = new MultiLineLabel
            ("This JSM wizard is going to process your selection. Please click \"Next\"\nto proceed. If you would like to modify your selection, please click \"Back\".\n",
             false);

        wizardPanel.setLayout(new FlowLayout());
        wizardPanel.add(mll);
        wizardPanel.add(ta);

        return (wizardPanel);
    }

    public JSMWizardGUI(String jrundir_, boolean app_mode_) {
        super(jrundir_, false, "JSM Wizard");
        this.app_mode = app_mode_;
        this.jrundir = jrundir_;
        // The frame listens to its own window events, but every handler in this class is empty, so
        // these listeners take no action on close.
        addWindowListener(this);
        winevt = new WindowEvent(this, WindowEvent.WINDOW_CLOSED);
    }

    public void windowDeactivated(WindowEvent we) {}

    /**
     * <p>Passes the window event on to the superclass.
     * @param event The event to process.
     */
    protected void processWindowEvent(WindowEvent event) {
        // actionPerformed and QuitObserver call this directly with winevt to deliver a close event
        // to listeners.
        super.processWindowEvent(event);
    }

    public void windowClosing(WindowEvent we) {}

    /**
     * Bootstrap for JSMWizardGUI
     */
    public static void main(String[] args) {
        String root;

        // More than one argument prints usage and exits with status 0; no argument gives an empty
        // root, which the root-directory card then shows as an empty field.
        if (args.length > 1) {
            System.out.println ("Usage: java com.velberen.jrun.install.JSMWizardGUI [JRun root directory]");
            System.exit(0);
        }
        if (args.length == 0) {
            root = "";
        } else {
            root = args[0];
        }
        try {
            // The frame goes into the shared static parentFrame, which InstallDirPanel uses as the
            // owner of its error box.
            parentFrame = new JSMWizardGUI(root, true);
        } catch (Exception e) {
            // Any failure while building the frame exits with status 1 and prints nothing.
            System.exit(1);
        }

    }

    /**
     * <p>Handles the wizard's button clicks.
     * @param ae The event to handle.
     */
    public void actionPerformed(ActionEvent ae) {
        // Commands are compared with the exact button labels, padding included, e.g. "  Next > "
        // with two leading spaces, so changing a label changes which branch runs.
        String cmd = ae.getActionCommand();

        // Finish closes the frame, sends winevt to the listeners, and ends the process only in
        // application mode.
        if (cmd.equals("Finish")) {
            this.dispose();
            this.processWindowEvent(this.winevt);

            if (this.app_mode) {
                System.exit(0);
            }
        } else if (cmd.equals("  Next > ")) {
            // The superclass handles the move between cards; once SavePanel's worker has set
            // success, a later Next click leaves Back and Next disabled.
            super.actionPerformed(ae);

            if (success) {
                // Disable "Back" and "Next" buttons once the save has finished
                this.getBackButton().setEnabled(false);
                this.getNextButton().setEnabled(false);
            }
        } else if (cmd.equals(" < Back ")) {
            super.actionPerformed(ae);
        } else if (cmd.equals(" Cancel ")) {
            // Cancel asks for confirmation first; QuitObserver closes the wizard only if the
            // answer is yes or finish.
            MessageBox mb = new MessageBox(this,
                                           "Are you sure you want to quit?",
                                           "Question",
                                           1,
                                           null);
            mb.addActionListener(new QuitObserver());
            mb.show();
        }
    }

    public void windowOpened(WindowEvent we) {}

    public void windowClosed(WindowEvent we) {}

    public void windowDeiconified(WindowEvent we) {}

    public void windowActivated(WindowEvent we) {}

    /**
     * Wizard card
     */
    public Panel getInstructionsPanel() {
        // TrueValidator always passes validation, so the first card never blocks Next.
        TrueValidator wizardPanel = new TrueValidator(this);
        wizardPanel.setLayout(new FlowLayout());

        // The logo image is looked up relative to this class.
        wizardPanel.add(new IconCanvas(AWTUtils.getImage(this.getClass(), "logo.gif")));

        MultiLineLabel mll = new MultiLineLabel
            ("This wizard allows you to create a new JSM directory and configure\nnetwork port numbers for you.\n",
             false);
        wizardPanel.add(mll);
        return (wizardPanel);
    }

    /**
     * Wizard Card
     */
    public Panel getInstallDirPanel() {
        Button b;
        Panel p = new Panel();

        // installDirInput and installDirectory are inherited from JRunSetupGUI; InstallDirPanel
        // reads the input and stores the trimmed path back.
        p.add(installDirInput = new TextField(35));
        p.add(b = new Button("Browse"));
        b.setFont(new Font("Times", Font.BOLD, 12));

        Box b1 = new Box(p, "JRun root directory");

        // BrowseListener receives both the button and the text field, so Browse works on this
        // input.
        b.addActionListener(new BrowseListener(b, installDirInput));

        Panel panel = new Panel();
        panel.add(b1);

        MultiLineLabel mll = new MultiLineLabel
            ("Please enter the absolute path to your JRun root directory. An example would\nbe: C:\\JRun",
             false);
        InstallDirPanel wizardPanel = new InstallDirPanel(this);
        wizardPanel.setLayout(new GridLayout(2, 1));

        wizardPanel.add(mll);
        wizardPanel.add(panel);

        // The field first shows the root passed to the constructor, and a non-null
        // installDirectory then replaces it.
        installDirInput.setText(jrundir);
        if ((installDirectory != null) && (installDirInput != null)) {
            installDirInput.setText(installDirectory);
        }
        return (wizardPanel);
    }

    /**
     * Wizard Card
     */
    public Panel getNewJSMPanel() {
        Panel p = new Panel();
        p.add(newjsm_tf = new TextField(45));
        Box b = new Box(p, "New JSM name");

        Panel panel = new Panel();
        panel.setLayout(new FlowLayout());
        panel.add(b);

        MultiLineLabel mll = new MultiLineLabel
            ("Please enter a new JSM name. If you enter a JSM name that is\nbeing used, the destination JSM directory will be overwritten.",
             false);
        // NewJSMPanel adds the "jsm-" prefix to the typed name when this card is validated.
        NewJSMPanel wizardPanel = new NewJSMPanel(this);

        wizardPanel.setLayout(new GridLayout(2, 1));
        wizardPanel.add(mll);
        wizardPanel.add(panel);

        return (wizardPanel);
    }

    public void setupCards(Panel panel) {
        // The order of insertion sets the card sequence, and later cards depend on earlier ones:
        // the web-port summary needs jsm_dest and the other two ports, and SavePanel needs all of
        // them.
        panel.add("start", getInstructionsPanel());
        panel.add("installdir", getInstallDirPanel());
        panel.add(NEW_JSM_PANEL, getNewJSMPanel());

        panel.add(ADMIN_PORT_PANEL, getAdminPortPanel());
        panel.add(PROXY_PORT_PANEL, getProxyPortPanel());
        panel.add(WEB_PORT_PANEL, getWebPortPanel());
        panel.add(SAVE_PANEL, getSavePanel());
    }

    public void windowIconified(WindowEvent we) {}

    /**
     * Wizard Card
     */
    public Panel getAdminPortPanel() {
        Panel p = new Panel();
        p.add(adminport_tf = new TextField(45));
        Box b = new Box(p, "JRun Service Manager Admin Port Number");

        Panel panel = new Panel();
        panel.setLayout(new FlowLayout());
        panel.add(b);

        MultiLineLabel mll = new MultiLineLabel
            ("Please enter JRun Service Manager Admin Port Number. Please make sure\nthat this new port number is not being used by another process in your\nsystem, including another JSM.",
             false);
        // AdminPortPanel reads adminport_tf into adminport when this card is validated.
        AdminPortPanel wizardPanel = new AdminPortPanel(this);

        wizardPanel.setLayout(new GridLayout(2, 1));
        wizardPanel.add(mll);
        wizardPanel.add(panel);

        return (wizardPanel);
    }

    public void finish() {
        // Does nothing; closing is handled in actionPerformed when the command is Finish.
        return;
    }

    /**
     * Wizard Card
     */
    public Panel getProxyPortPanel() {
        Panel p = new Panel();
        p.add(proxyport_tf = new TextField(45));
        Box b = new Box(p, "JRun Connector Proxy Port Number");

        Panel panel = new Panel();
        panel.setLayout(new FlowLayout());
        panel.add(b);

        MultiLineLabel mll = new MultiLineLabel
            ("Please enter JRun Connector Proxy Port Number. Please make sure that\nthis new port number is not being used by another process in your system,\nincluding another JSM.",
             false);
        // ProxyPortPanel reads proxyport_tf into proxyport when this card is validated.
        ProxyPortPanel wizardPanel = new ProxyPortPanel(this);
        wizardPanel.setLayout(new GridLayout(2, 1));

        wizardPanel.add(mll);
        wizardPanel.add(panel);

        return (wizardPanel);
    }

    /**
     * Closes the wizard when a message box reports "yes" or "finish" in any letter case, and
     * leaves it open for any other answer. Both the Cancel confirmation and NewJSMPanel's error
     * box use it.
     */
    class QuitObserver implements ActionListener {
        public void actionPerformed(ActionEvent ae) {
            String cmd = ae.getActionCommand();

            if ((cmd.equalsIgnoreCase("yes")) ||
                (cmd.equalsIgnoreCase("finish"))) {
                JSMWizardGUI.this.dispose();
                JSMWizardGUI.this.processWindowEvent(JSMWizardGUI.this.winevt);

                if (JSMWizardGUI.this.app_mode) {
                    System.exit(0);
                }
            }
        }
    }

/**
 * Validator for the root-directory card, nested in JSMWizardGUI, that accepts a path only if it is
 * an existing directory containing lib/jrun.jar.
 */
class InstallDirPanel extends Panel implements DataValidator {

    final JSMWizardGUI wizard;


    public Insets getInsets() {
        return (new Insets(10, 10, 10, 10));
    }

    public boolean validateData() {
        // The trimmed text is stored in installDirectory even when it is then rejected.
        wizard.installDirectory = wizard.installDirInput.getText().trim();

        File f = new File(wizard.installDirectory);
        File jrunJar = new File(wizard.installDirectory + File.separator + "lib" + File.separator + "jrun.jar");

        // Empty text, a path that is not a directory, or a directory without lib/jrun.jar (e.g.
        // C:\JRun lacking C:\JRun\lib\jrun.jar) shows a box and returns false, so the wizard stays
        // on this card.
        if ((wizard.installDirectory == null) ||
            (wizard.installDirectory.equals("")) ||
            !f.isDirectory() || !jrunJar.exists()) {
            MessageBox mb = new MessageBox(JRunSetupGUI.parentFrame, "An invalid directory was entered", "Information",
                                           0, null);

            mb.show();
            return false;
        }

        // File's normalized path becomes jrundir, which WebPortPanel's summary and SavePanel's
        // helper calls then use.
        wizard.jrundir = (f.toString());

        return true;
    }

    InstallDirPanel(JSMWizardGUI wizard) {
        this.wizard = wizard;
    }
}
}
