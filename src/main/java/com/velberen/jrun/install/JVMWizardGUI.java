/*
 * A card-based setup wizard that lets the user pick a JVM executable and a matching compiler,
 * probes it, and writes the choices into three property files under a chosen directory. setupCards
 * builds the cards in the order start, installdir, jvm, savejsmjsp. InstallDirPanel.validateData
 * loads the three property sets into shared fields. The Test JVM branch of actionPerformed reads
 * jsmprops and fills the final_* strings. JVMPanel previews those strings, and
 * SavePanel.validateData backs up the files and then writes them. Both choices start empty and
 * Next is disabled until a probe succeeds, so the directory step must pass before testing gives a
 * usable result.
 */
package com.velberen.jrun.install;

import com.velberen.awt.AWTUtils;
import com.velberen.awt.ActivateListener;
import com.velberen.awt.Box;
import com.velberen.awt.DirectoryDialog;
import com.velberen.awt.IconCanvas;
import com.velberen.awt.MessageBox;
import com.velberen.awt.MultiLineLabel;
import com.velberen.util.OrderedProperties;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public class JVMWizardGUI extends JRunSetupGUI
    implements ActionListener, WindowListener {

    /**
     * Card names used both when the cards are added in setupCards and when actionPerformed
     * compares them with cardLayout.currentComponentName().
     */
    public static final String JVM_PANEL = "jvm";
    public static final String SAVE_PANEL = "savejsmjsp";
    public static final String JSM_PANEL = "jsm";

    /**
     * When true, Finish or a confirmed quit calls System.exit(0) after disposing the window. main
     * passes true.
     */
    public boolean app_mode;

    /**
     * A WINDOW_CLOSED event built once in the constructor and passed to processWindowEvent after
     * dispose(), so registered window listeners still get a closed notice.
     */
    WindowEvent winevt;

    Box jvmBox, javacBox, testBox;
    TextField jvm, javac;
    TextArea testre;
    Button testbut;

    Checkbox inproc, outproc,
        jdk11, javac11,
        jdk12, javac12,
        jdkunknown, javacunknown;


    /**
     * The empty string means "no valid choice". JVMPanel.validateData and the Next handler both
     * gate progress on final_jvm_choice and final_javac_choice being non-empty. The Test JVM probe
     * sets these fields and SavePanel writes them out.
     */
    String final_jvm_choice = "";
    String final_javac_choice = "";
    String final_javac_cmdoptions = "";
    String final_javaargs = "";
    String final_javacp = "";
    String final_windir = "";

    /**
     * Null until InstallDirPanel.validateData loads them from the chosen directory. The Test JVM
     * probe reads java.classpath from jsmprops, and SavePanel edits and saves all three.
     */
    OrderedProperties jsmprops;
    OrderedProperties jsejspprops;
    OrderedProperties jsewebjspprops;

    Panel instruction_panel, installdir_panel, save_panel, jvm_panel, jsm_panel;
    /**
     * Read-only output area on the save card. JVMPanel fills it with the change summary, and
     * SavePanel replaces that with backup and save progress.
     */
    TextArea ta;

    /**
     * Creates ta as a side effect, so this must run before either validator that writes to ta;
     * setupCards calls it last.
     */
    public Panel getSavePanel() {
        SavePanel savePanel = new SavePanel(this);

        ta = new TextArea("", 15, 55, TextArea.SCROLLBARS_VERTICAL_ONLY );
        ta.setEditable(false);

        MultiLineLabel comments =  new MultiLineLabel("This JVM wizard is going to process your selection. Please click \"Next\"\n"+
                                                      "to proceed. If you would like to choose your JVM again, please click \"Back\".\n"+
                                                      "If you are satisfied with the processing result, please click \"Finish\".\n", false);

        savePanel.setLayout(new FlowLayout());
        savePanel.add(comments);
        savePanel.add(ta);

        return savePanel;
    }


    /**
     * Constructor to prepare the JVM wizard
     * @param jsmdir the JSM directory
     * @param appmode if true exit the VM when the wizard is closed
     */
    public JVMWizardGUI(String jsmdir, boolean appmode) {
        super(jsmdir, false, "JVM Wizard");

        this.app_mode = appmode;
        // The wizard listens to its own window events; every WindowListener method in this class
        // has an empty body.
        addWindowListener(this);

        winevt = new WindowEvent(this, WindowEvent.WINDOW_CLOSED);
    }

    /**
     * Called just before Window is de-activated
     * @param we is event information
     */
    public void windowDeactivated(WindowEvent we) {}

    /**
     * Only delegates. The Finish branch and QuitObserver call it directly with winevt after
     * dispose().
     */
    protected void processWindowEvent(WindowEvent we) {
        super.processWindowEvent(we);
    }

    /**
     * Called just before Window is in the process of being closed
     * @param we is event information
     */
    public void windowClosing(WindowEvent we) {}

    /**
     * Call the setup wizard.
     * @param args the command line arguments
     */
    public static void main(String[] args) {

        // With no argument the directory starts as an empty string. More than one argument prints
        // usage and exits with status 0. Any exception while constructing the wizard exits with
        // status 1.
        String jsmdir = "";

        if (args.length > 1) {
            System.out.println("Usage: java com.velberen.jrun.install.JVMWizardGUI [JSM directory]");
            System.exit(0);
        }

        if (args.length != 0) {
            jsmdir = args[0];
        }

        try {
            parentFrame = new JVMWizardGUI(jsmdir, true);
        } catch (Exception e) {
            System.exit(1);
        }
    }

    /**
     * Dispatches on the action command string, which is the button label. The navigation labels "
     * Next > ", " < Back " and " Cancel " must match including their spaces, or no branch fires.
     */
    public void actionPerformed(ActionEvent ae) {
        String cmd = ae.getActionCommand();

        // The probe has two paths. A jview-style executable is only launched, and jvc.exe is
        // looked for beside it. Any other executable is run with -version, and its output decides
        // between the 1.1 and 1.2 settings.
        if (cmd.equals("Test JVM")) {
            //check to see if jview or wjview was chosen
            Runtime r;
            Process p;
            String test_string = jvm.getText().trim().toLowerCase();

            // The text is lowercased first, so case does not matter. "jview.exe" also matches any
            // "wjview.exe" path; e.g. "C:\SDK\JVIEW.EXE" matches.
            if ((test_string.endsWith("wjview.exe") ) ||
                (test_string.endsWith("jview.exe") )) {

                try {
                    r = Runtime.getRuntime();
                    // The launch only serves to throw if the path cannot be executed. The process
                    // is neither waited on nor read, and any exception falls to the catch below,
                    // which reports the JVM as unknown.
                    r.exec(new String [] {jvm.getText().trim()});

                    testre.setText("Microsoft SDK for Java");
                    testre.append(System.getProperty("line.separator"));
                    testre.append(jvm.getText().trim() + " is Java 1.1 compatible.");
                    testre.append(System.getProperty("line.separator"));
                    testre.append(System.getProperty("line.separator"));

                    //create the final JVM choice
                    final_jvm_choice = jvm.getText().trim();

                    //now the corresponding Java Compiler
                    File jvm_file = new File(final_jvm_choice);
                    // The compiler is expected in the same directory as the JVM; e.g.
                    // C:\sdk\bin\jview.exe gives C:\sdk\bin\jvc.exe.
                    String jdk_dir = jvm_file.getParent();
                    String test_javac = jdk_dir + File.separator + "jvc.exe";

                    File javac_file = new File(test_javac);
                    if (javac_file.exists()) {

                        //Java Compiler found
                        testre.append(test_javac + " Java Compiler found.");
                        testre.append(System.getProperty("line.separator"));
                        testre.append(System.getProperty("line.separator"));

                        //determing what is needed for jsm.prop java.classpath
                        ClassPath  classpath = new ClassPath( (String)jsmprops.get("java.classpath"));
                        // Each removePathContaining call targets one runtime archive name, so
                        // entries belonging to an earlier JVM are dropped before this JVM's
                        // entries are added. swing.jar is then taken from
                        // installDirectory/../lib/jrunadmin.
                        classpath.removePathContaining("rt.jar");
                        classpath.removePathContaining("rt.zip");
                        classpath.removePathContaining("i18n.jar");
                        classpath.removePathContaining("i18n.zip");
                        classpath.removePathContaining("tools.jar");
                        classpath.removePathContaining("swing.jar");
                        classpath.removePathContaining("classes.zip");
                        classpath.addPath(installDirectory + File.separator + ".." + File.separator + "lib" + File.separator + "jrunadmin" + File.separator + "swing.jar");

                        //find out OS and OS Arch
                        String os_name = System.getProperty("os.name");
                        String os_arch = System.getProperty("os.arch");

                        // When os.name is "Windows NT", on any architecture, the system classes
                        // come from the winnt tree. Any other os.name gets the windows tree.
                        if ( ( os_name.equals("Windows NT") ) &&
                             ( os_arch.equals("x86")) ) {
                            classpath.addPath("c:\\winnt\\java\\classes\\classes.zip");
                        } else if ( os_name.equals("Windows NT") ) {
                            classpath.addPath("c:\\winnt\\java\\classes\\classes.zip");
                        } else {
                            //Windows 9.x
                            classpath.addPath("c:\\windows\\java\\classes\\classes.zip");

                        }

                        testre.append("Java Classpath: " + classpath.toString().trim());
                        testre.append(System.getProperty("line.separator"));


                        //create Java Compiler choice
                        final_javac_choice = test_javac;
                        final_javaargs = "";
                        final_javacp =  classpath.toString().trim();
                        // The options are appended straight onto the compiler path, so they start
                        // with a space. The %c, %d and %f tokens are stored literally.
                        final_javac_cmdoptions = " /nowarn /nologo /cp %c /d %d %f";

                        //enable Next button
                        getNextButton().setEnabled(true);

                    } else {
                        //Java Compiler NOT found
                        final_jvm_choice = "";
                        final_javac_choice = "";

                        testre.append(test_javac + " Java Compiler not found.");

                        //disable Next button
                        getNextButton().setEnabled(false);
                    }

                } catch (Exception e) {
                    //JVM is unknown
                    final_jvm_choice = "";
                    final_javac_choice = "";

                    testre.setText(jvm.getText().trim() + " is unknown.");

                    //disable Next button
                    getNextButton().setEnabled(false);
                    return;
                }

                return;
            }

            //determine the JDK version from "java -version"
            try {
                r = Runtime.getRuntime();
                // waitFor blocks until the JVM exits. Only after that is the version text read,
                // and it is read from the error stream.
                p = r.exec(new String [] {jvm.getText().trim(), "-version"} );

                p.waitFor();

                InputStream jinput = p.getErrorStream();
                // available() counts the bytes buffered from the finished process, capped at 80,
                // which is enough for the prefix check. E.g. 200 bytes available gives an 80-byte
                // read. 0 bytes gives an empty string that matches neither prefix, so the JVM is
                // reported unknown.
                int num_bytes = jinput.available();
                byte[] buf = null;

                if(num_bytes > 80)
                    buf = new byte[80];
                else
                    buf = new byte[num_bytes];

                jinput.read(buf);

                jinput.close();

                String jvm_version = new String(buf);
                //check for java version "1.1.xx"
                if (jvm_version.startsWith("java version \"1.1")) {

                    testre.setText("");
                    testre.append(jvm.getText().trim() + " is Java 1.1 compatible.");

                    testre.append(System.getProperty("line.separator"));
                    testre.append(System.getProperty("line.separator"));

                    //create the final JVM choice
                    final_jvm_choice = jvm.getText().trim();

                    //now the corresponding Java Compiler
                    File jvm_file = new File(final_jvm_choice);
                    String jdk_dir = jvm_file.getParent();

                    String test_javac = "";
                    // The compiler name follows the JVM's suffix. E.g. C:\jdk\bin\java.exe gives
                    // C:\jdk\bin\javac.exe, while /usr/jdk/bin/java gives /usr/jdk/bin/javac.
                    if (jvm_file.getName().endsWith(".exe")){
                        test_javac = jdk_dir + File.separator + "javac.exe";
                    } else {
                        test_javac = jdk_dir + File.separator + "javac";
                    }

                    File javac_file = new File(test_javac);
                    if (javac_file.exists()) {
                        //Java Compiler found
                        testre.append(test_javac + " Java Compiler found.");

                        testre.append(System.getProperty("line.separator"));
                        testre.append(System.getProperty("line.separator"));
                        testre.append("Java Arguments: -mx32m");
                        testre.append(System.getProperty("line.separator"));
                        testre.append(System.getProperty("line.separator"));

                        //determing what is needed for jsm.prop java.classpath
                        ClassPath  classpath = new ClassPath( (String)jsmprops.get("java.classpath"));
                        classpath.removePathContaining("rt.jar");
                        classpath.removePathContaining("rt.zip");
                        classpath.removePathContaining("i18n.jar");
                        classpath.removePathContaining("i18n.zip");
                        classpath.removePathContaining("tools.jar");
                        classpath.removePathContaining("swing.jar");
                        classpath.removePathContaining("classes.zip");
                        classpath.addPath(installDirectory + File.separator + ".." + File.separator + "lib" + File.separator + "jrunadmin" + File.separator + "swing.jar");

                        //add the JDK's classes.zip
                        classpath.addPath( jdk_dir + File.separator + ".." + File.separator + "lib" + File.separator + "classes.zip");

                        testre.append("Java Classpath: " + classpath.toString().trim());
                        testre.append(System.getProperty("line.separator"));

                        //create Java Compiler choice
                        final_javac_choice = test_javac;
                        // The heap limit uses the older -mx spelling here. The 1.2 branch uses
                        // -Xmx instead.
                        final_javaargs = "-mx32m";
                        final_javacp =  classpath.toString().trim();
                        final_javac_cmdoptions = " -nowarn -classpath %c -d %d %f";

                        //enable Next button
                        getNextButton().setEnabled(true);

                    } else {
                        //Java Compiler NOT found
                        final_jvm_choice = "";
                        final_javac_choice = "";

                        testre.append(test_javac + " Java Compiler not found.");

                        //disable Next button
                        getNextButton().setEnabled(false);
                    }

                    return;
                } else {
                    //switch to check for JDK 1.2
                    if (jvm_version.startsWith("java version \"1.2")) {

                        testre.setText("");
                        testre.append(jvm.getText().trim() + " is Java 1.2 compatible.");

                        testre.append(System.getProperty("line.separator"));
                        testre.append(System.getProperty("line.separator"));

                        //create the final JVM choice
                        final_jvm_choice = jvm.getText().trim();

                        //now the corresponding Java Compiler
                        File jvm_file = new File(final_jvm_choice);
                        String jdk_dir = jvm_file.getParent();

                        String test_javac = "";
                        if (jvm_file.getName().endsWith(".exe")){
                            test_javac = jdk_dir + File.separator + "javac.exe";
                        } else {
                            test_javac = jdk_dir + File.separator + "javac";
                        }

                        File javac_file = new File(test_javac);
                        if (javac_file.exists()) {
                            //Java Compiler found
                            testre.append(test_javac + " Java Compiler found.");

                            testre.append(System.getProperty("line.separator"));
                            testre.append(System.getProperty("line.separator"));
                            testre.append("Java Arguments: -Xmx32m");
                            testre.append(System.getProperty("line.separator"));
                            testre.append(System.getProperty("line.separator"));

                            //determing what is needed for jsm.prop java.classpath
                            ClassPath  classpath = new ClassPath( (String)jsmprops.get("java.classpath"));
                            // Unlike the 1.1 branch, swing.jar and classes.zip are not added back.
                            // Instead, tools.jar comes from the JDK's lib directory, and i18n.jar
                            // and rt.jar come from jre/lib under the JDK root.
                            classpath.removePathContaining("classes.zip");
                            classpath.removePathContaining("rt.jar");
                            classpath.removePathContaining("rt.zip");
                            classpath.removePathContaining("i18n.jar");
                            classpath.removePathContaining("i18n.zip");
                            classpath.removePathContaining("tools.jar");
                            classpath.removePathContaining("swing.jar");
                            classpath.addPath(jdk_dir + File.separator + ".." + File.separator + "lib" + File.separator + "tools.jar");
                            classpath.addPath(jdk_dir + File.separator + ".." + File.separator + "jre" + File.separator + "lib" + File.separator + "i18n.jar");
                            classpath.addPath(jdk_dir + File.separator + ".." + File.separator + "jre" + File.separator + "lib" + File.separator + "rt.jar");

                            //get the final jsm.prop java.class
                            testre.append("Java Classpath: " + classpath.toString().trim());
                            testre.append(System.getProperty("line.separator"));

                            //create Java Compiler choice
                            final_javac_choice = test_javac;
                            final_javaargs = "-Xmx32m";
                            final_javacp =  classpath.toString().trim();
                            final_javac_cmdoptions = " -nowarn -classpath %c -d %d %f";

                            //enable Next button
                            getNextButton().setEnabled(true);

                        } else {
                            //Java Compiler NOT found
                            testre.setText("");
                            testre.append(test_javac + " Java Compiler not found.");

                            final_jvm_choice = "";
                            final_javac_choice = "";

                            //disable Next button
                            getNextButton().setEnabled(false);
                        }

                        return;
                    } else {
                        //JVM is unknown
                        final_jvm_choice = "";
                        final_javac_choice = "";

                        testre.setText(jvm.getText().trim() + " is unknown.");

                        //disable Next button
                        getNextButton().setEnabled(false);
                        return;
                    }
                }
            } catch (Exception e) {
                //JVM is unknown
                testre.setText(jvm.getText().trim() + " is unknown.");

                final_jvm_choice = "";
                final_javac_choice = "";

                //disable Next button
                getNextButton().setEnabled(false);
                return;
            }

	} else if (cmd.equals("Finish")) {
            //proceed ahead without need to confirm cancel
            dispose();
            processWindowEvent(winevt);
            if (app_mode) {
                System.exit(0);
            }
        } else if (cmd.equals( "  Next > ")) {

            //check which panel is in view and do validation
            super.actionPerformed(ae); //calls cardLayout
            String current_panel = cardLayout.currentComponentName();
            if (current_panel.equals(SAVE_PANEL)) {
                //do nothing
            } else if (current_panel.equals(JVM_PANEL)) {
                Component nb = getNextButton();
                if ( ( final_jvm_choice.equals("")) ||
                     ( final_javac_choice.equals("") )) {
                    //disabled
                    nb.setEnabled(false);
                } else {
                    //enabled
                    nb.setEnabled(true);
                }
            }
        } else if (cmd.equals(" < Back ")) {

            //check which panel is in view and do validation
            super.actionPerformed(ae); //calls cardLayout
            String current_panel = cardLayout.currentComponentName();
            if (current_panel.equals(JVM_PANEL)) {
                getCancelButton().setLabel(" Cancel ");
                getNextButton().setEnabled(true);
            } else if (current_panel.equals("start")) {
                getNextButton().setEnabled(true);
            }
	} else if (cmd.equals(" Cancel ")) {

            //check which panel is in view
            String current_panel = cardLayout.currentComponentName();
            MessageBox m = new MessageBox(this, "Are you sure you want to quit?",
                                          "Question", 1, null);
            m.addActionListener(new QuitObserver());
            m.show();

            //reset back, next, and cancel buttons
            if (current_panel.equals("start")) {
                getBackButton().setEnabled(false);
                getNextButton().setEnabled(true);
            } else if (current_panel.equals(JVM_PANEL)) {
                boolean back = getBackButton().isEnabled();
                boolean next = getNextButton().isEnabled();
                boolean cancel = getCancelButton().isEnabled();
                getBackButton().setEnabled(back);
                getNextButton().setEnabled(next);
                getCancelButton().setEnabled(cancel);
            } else if (current_panel.equals(SAVE_PANEL)) {
            }

	}
    }

    public void windowOpened(WindowEvent we) {}
    public void windowClosed(WindowEvent we) {}
    public void windowDeiconified(WindowEvent we) {}
    public void windowActivated(WindowEvent we) {}

    /**
     * Closes the wizard only when the answer is "yes" or "Finish", ignoring case; any other answer
     * leaves it open. It is also attached to the error boxes, so answering those can close the
     * wizard.
     */
    class QuitObserver implements ActionListener {

        public void actionPerformed(ActionEvent te) {
            String command = te.getActionCommand();
            if (command.equalsIgnoreCase("yes") ||
                command.equalsIgnoreCase("Finish")) {
                dispose();
                processWindowEvent(winevt);
                if (app_mode) {
                    System.exit(0);
                }
            }
        }
    }

    /**
     * The first card: a logo loaded through AWTUtils.getImage relative to this class, plus the
     * instruction text.
     */
    public Panel getInstructionsPanel() {
        TrueValidator iPanel = new TrueValidator(this);
        iPanel.setLayout(new FlowLayout());

        IconCanvas icvs = new IconCanvas( AWTUtils.getImage(getClass(),
                                                   "logo.gif"));

        iPanel.add(icvs);


        MultiLineLabel comments =  new MultiLineLabel("Before you use the JVM wizard, please download Java Development Kit\n"+
                                                      "for your platform. If you already have JDK installed, please click \"Next\"\n"+
                                                      "to proceed. Otherwise, please click \"Cancel\"\n", false
);
        iPanel.add(comments);
        return (iPanel);
    }

    /**
     * Assigns installDirInput, which InstallDirPanel.validateData later reads. The field is
     * prefilled with installDirectory when one is known, e.g. from the command-line argument.
     */
    public Panel getInstallDirPanel() {

        Panel compDirPanel=null;
        installDirInput = new TextField(35);
        compDirPanel = new Panel();
        compDirPanel.add(installDirInput);

        Button b = new Button("Browse");
        b.setFont(new Font("Times", Font.BOLD, 12));
        compDirPanel.add(b);
        Box compBox = new Box(compDirPanel,
                              "JSM directory");
        b.addActionListener(new BrowseListener(b, installDirInput));

        Panel p = new Panel();
        p.add(compBox);
        MultiLineLabel ml =
            new MultiLineLabel("Please enter the absolute path to your selected JSM directory. " +
                               "It is in the\nJRun root directory. An example would be: " +
                               "C:\\JRun\\jsm-default.", false);
        InstallDirPanel idp = new InstallDirPanel(this);
        idp.setLayout(new GridLayout(2,1));
        idp.add(ml);
        idp.add(p);

        if (installDirectory != null && installDirInput != null) {
            installDirInput.setText(installDirectory);
        }

        return idp;
    }


    /**
     * Every card builder runs before any card is added. The cards are added as start, installdir,
     * JVM_PANEL, SAVE_PANEL, and those names are what actionPerformed compares against.
     */
    public void setupCards(Panel cards) {
        instruction_panel = getInstructionsPanel();
        installdir_panel = getInstallDirPanel();
        jvm_panel = getJVMPanel();
        save_panel = getSavePanel();

        cards.add("start", instruction_panel);
        cards.add("installdir", installdir_panel);
        cards.add(JVM_PANEL, jvm_panel);
        cards.add(SAVE_PANEL, save_panel);
    }

    /**
     * One instance serves both the Browse button and the dialog it opens. "Browse" opens a new
     * dialog with this listener attached, and "Select" copies that dialog's directory into the
     * field. dd is kept between the two calls for that reason.
     */
    class BrowseListener implements ActionListener {
        DirectoryDialog dd = null;
        Button browse;
        TextField dirField;

        public BrowseListener(Button browse, TextField dirField) {
            this.browse = browse;
            this.dirField = dirField;
        }

        public void actionPerformed(ActionEvent ae)
        {
            String cmd = ae.getActionCommand();
            if (cmd.equals("Select")) {
                if (dd != null) {
                    dirField.setText(dd.getSelectedDirectory());
                }
            } else if (cmd.equals("Browse")) {
                // The wizard's navigation buttons and this browse button are registered with the
                // activator handed to the dialog.
                ActivateListener activator = new ActivateListener();
                activator.addComponent(back);
                activator.addComponent(next);
                activator.addComponent(cancel);
                activator.addComponent(browse);
                try {
                    dd = DirectoryDialog.getDirectoryDialog("JSM Directory", activator);
                    dd.addButtonListener(this);
                    dd.show();
                } catch (Exception e) {
                    // A failure to open the dialog is only printed, and the field keeps its text.
                    System.out.println(e);
                }
            }
        }
    }

    public void windowIconified(WindowEvent we) {}

    /**
     * Builds the JVM card: the path field, a Browse button, a Test JVM button that routes to this
     * wizard's actionPerformed, and the testre result area that the probe writes into.
     */
    public Panel getJVMPanel() {

        JVMPanel jvmPanel = new JVMPanel(this);

        MultiLineLabel comments =  new MultiLineLabel("This JVM wizard allows you to choose a Java Virtual Machine to run JRun\n"+
                                                      "and a Java Compiler to compile Java Server Pages.\n", false);
        jvmPanel.setLayout(new FlowLayout());
        jvmPanel.add(comments);

        Panel tpctop = new Panel();
        tpctop.setLayout(new GridLayout(1,1));
        Panel jvmRow = new Panel();
        jvmRow.setLayout(new FlowLayout());
        jvm = new TextField(30);
        jvmRow.add(jvm);

        Button b = new Button("Browse");
        b.setFont(new Font("Times", Font.BOLD, 12));
        jvmRow.add(b);
        b.addActionListener(new BrowseJVMListener(b, jvm, this));

        testbut = new Button("Test JVM");
        testbut.setFont(new Font("Times", Font.BOLD, 12));
        jvmRow.add(testbut);
        testbut.addActionListener(this);

        tpctop.add(jvmRow);

        Box b1top = new Box(tpctop, "Please type the abolute pathname to your selected Java executable");
        jvmPanel.add(b1top);

        Panel tpc2 = new Panel();
        tpc2.setLayout(new GridLayout(1,2));
        CheckboxGroup g=new CheckboxGroup();

        inproc = new Checkbox("In-process compilation", g, false);
        tpc2.add(inproc);
        outproc = new Checkbox("Out-process compilation", g, false);
        tpc2.add(outproc);

        inproc.setEnabled(false);
        outproc.setEnabled(false);

        testre = new TextArea("", 13, 55, TextArea.SCROLLBARS_VERTICAL_ONLY);
        testre.setEditable(false);
        jvmPanel.add(testre);
        return(jvmPanel);
    }

    public void finish() {}

    /**
     * Opens a file dialog parented to the wizard frame and puts the chosen file's full path into
     * the field.
     */
    class BrowseJVMListener implements ActionListener {
        FileDialog dd = null;
        Button browse;
        TextField dirField;
        Frame fra;

        public BrowseJVMListener(Button browse, TextField dirField, Frame fra) {
            this.browse = browse;
            this.dirField = dirField;
            this.fra = fra;
        }

        public void actionPerformed(ActionEvent ae)
        {
            String cmd = ae.getActionCommand();
            if (cmd.equals("Browse")) {
                    dd = new FileDialog(fra);
                    // show() returns once the dialog closes. getFile() is null when the user
                    // cancels, and in that case the field is left unchanged.
                    dd.show();
                    String fileName = dd.getFile();
                    //file must be verified to make sure user didn't choose a directory
                    if ((fileName != null) && !( new File(dd.getDirectory(), fileName).isDirectory() )  ) {
                        if ( dd.getFile() != null )
                            dirField.setText( dd.getDirectory() + dd.getFile() );
                    }
            }
        }
    }

    /**
     * Validator for the directory card. It accepts a directory only if it exists and
     * ../lib/jrun.jar exists beside it, and then loads the three property files into the wizard's
     * shared fields. loadFailure remembers the last load error.
     */
    class InstallDirPanel extends Panel implements DataValidator
    {

        private Exception loadFailure = null;
        final JVMWizardGUI wizard;

        public Insets getInsets() {
            return (new Insets(10, 10, 10, 10));
        }

        public boolean validateData() {
            // Resubmitting the same path after a failed load shows the error again without
            // retrying the load.
            if(wizard.installDirectory.equals(wizard.installDirInput.getText().trim()) && loadFailure != null) {
                MessageBox m = new MessageBox(null, "Loading property files failed. Please try a different jsm directory.",
                                              "Error", 0, null);
                m.addActionListener(wizard.new QuitObserver());
                m.show();
                return false;
            }
            // installDirectory is updated before any check, so even a rejected entry becomes the
            // current directory. E.g. C:\srv\jsm-default needs C:\srv\jsm-default\..\lib\jrun.jar
            // to exist.
            wizard.installDirectory = wizard.installDirInput.getText().trim();
            File dir = new File(wizard.installDirectory);
            File jrunfile = new File(wizard.installDirectory + File.separator + ".."  + File.separator + "lib" + File.separator + "jrun.jar");
            if (wizard.installDirectory != null && !wizard.installDirectory.equals("") &&
                dir.isDirectory() && jrunfile.exists())
            {
                try {
                    // The files load in the order jsm, jse, jseweb. If a later file fails, the
                    // fields loaded earlier already hold the new sets.
                    wizard.jsmprops = new OrderedProperties();

                    InputStream in = new FileInputStream(
                        wizard.installDirectory + File.separator +
                        "properties" + File.separator + "jsm.properties");
                    wizard.jsmprops.load(in);
                    in.close();

                    wizard.jsejspprops = new OrderedProperties();

                    InputStream injse = new FileInputStream(
                        wizard.installDirectory + File.separator +
                        "services" + File.separator + "jse" + File.separator +
                        "properties" + File.separator + "jsp.properties");
                    wizard.jsejspprops.load(injse);
                    injse.close();

                    wizard.jsewebjspprops = new OrderedProperties();

                    InputStream injseweb = new FileInputStream(
                        wizard.installDirectory + File.separator +
                        "services" + File.separator + "jseweb" + File.separator +
                        "properties" + File.separator + "jsp.properties");
                    wizard.jsewebjspprops.load(injseweb);

                    injseweb.close();

                    // Next is disabled before the JVM card appears; it comes back on only when a
                    // probe succeeds.
                    wizard.getNextButton().setEnabled(false);

                    loadFailure = null;
                    return true;
                } catch (Exception fe) {
                    // Stored for the same-path check at the top of this method.
                    loadFailure = fe;
                    //loading the property files failed
                    MessageBox m = new MessageBox(null, "Loading property files failed. Please try a different jsm directory.",
                                                  "Error", 0, null);

                    m.addActionListener(wizard.new QuitObserver());
                    m.show();
                    return false;
                }
            } else {
                // An invalid path only shows an information box with no quit listener, so the
                // wizard stays open for another attempt.
                new MessageBox(JRunSetupGUI.parentFrame, "An invalid directory was entered", "Information",
                               0, null).show();
                return false;
            }
        }

        InstallDirPanel(final JVMWizardGUI wizard) {
            this.wizard = wizard;
        }
    }

/**
 * Validator for the last card. It first writes .bak copies of all three property sets and then
 * overwrites the originals with the chosen values. The in-memory sets are restored afterwards, so
 * they hold the values loaded from disk again.
 */
class SavePanel extends Panel implements DataValidator
{
    final JVMWizardGUI wizard;

    public Insets getInsets() {
        return (new Insets(10, 10, 10, 10));
    }

  /**
   * @return true if data is valid for panel, false otherwise
   */
  public boolean validateData() {

        boolean validData;

        // Snapshots of the loaded values, filled just before each set is changed and used by the
        // finally block to put those values back.
        OrderedProperties orig_jsm = new OrderedProperties();
        OrderedProperties orig_jsejsp = new OrderedProperties();
        OrderedProperties orig_jsewebjsp = new OrderedProperties();

        wizard.ta.setText("");

        try {
                //backup properties
                wizard.ta.append("Backup properties/jsm.properties to jsm.properties.bak...");
                wizard.ta.append(System.getProperty("line.separator"));

		// Each backup is saved from the in-memory set loaded earlier rather than copied from the
		// file on disk.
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

            // The compiler entry is path plus options; e.g. C:\jdk\bin\javac.exe -nowarn
            // -classpath %c -d %d %f.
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

            // The jseweb file gets the same compiler value as the jse file.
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

            // After the relabel, the next click on that button takes the Finish branch. Back and
            // Next are disabled, so the save cannot be repeated from this card.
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
}
