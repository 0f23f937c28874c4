/*
 * Builds the installer wizard card where the user picks the Apache conf directory and a DSO
 * option, and turns those choices into one ApacheConnectorInstaller run. The constructor registers
 * the panel with the SetupFrame as its Configurable and builds the card. configure, reached
 * through actionPerformed or the frame, checks the directory and fills an installer from this
 * panel, the frame's JsmJsePanel and DEFAULTS, then calls install. Results and errors appear in
 * message boxes given apacheActivateListener; after success the user can quit or step back to
 * configure another.
 */
package com.velberen.jrun.install.apache;

import com.velberen.awt.ActivateListener;
import com.velberen.awt.CenteredColumnLayout;
import com.velberen.awt.ColumnLayout;
import com.velberen.awt.DirectoryDialog;
import com.velberen.awt.MessageBox;
import com.velberen.awt.MultiLineLabel;
import com.velberen.jrun.install.Configurable;
import com.velberen.jrun.install.InstallationException;
import com.velberen.jrun.install.JsmJsePanel;
import com.velberen.jrun.install.SetupFrame;
import com.velberen.util.OrderedProperties;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;

public class ApacheConnectorPanel extends Panel implements ActionListener, Configurable {

    private CheckboxGroup platformGroup = null;
    /**
     * JRun root handed to each installer and used as the base of the rules path.
     */
    private String jspInstallDir = null;

    Button browse;
	FileDialog fileDialog;

    private CardLayout cardLayout;
    private Panel cardPanel;

    TextField serverLoc;
	
	private Checkbox checkBox133;
	private Checkbox checkBox134;
	private Checkbox checkBox136;

    SetupFrame parentSetup;
    
    ActivateListener apacheActivateListener = null;
    
    /**
     * getServerLocation must run before ApacheActivateListener is built, because that listener's
     * constructor reads browse, which getServerLocation assigns.
     */
    public ApacheConnectorPanel(String path, SetupFrame parent) {

		parent.setConfigurable(this);

		fileDialog = new FileDialog(parent);
		fileDialog.setFilenameFilter(new ApacheConfigFilter());
		
        setLayout(new BorderLayout());

	    jspInstallDir = path;
	    parentSetup = parent;

		cardPanel = new Panel();
	    cardLayout = new CardLayout();
	    cardPanel.setLayout(cardLayout);
	    cardPanel.add("serverloc", getServerLocation());

	    add(cardPanel, BorderLayout.CENTER);
	    
	    apacheActivateListener = new ApacheActivateListener();
    }

    public void actionPerformed(ActionEvent ae) {
		configure();
    }

	// this method actually calls the method to configure the platform
    public void configure() {

		try {

			JsmJsePanel jjp = parentSetup.getJsmJsePanel();

			// sanity check to make sure that the selected file exists
			if(!(new File(serverLoc.getText())).exists()) {
				throw new InstallationException("An incorrect directory was selected.");
			}

			ApacheConnectorInstaller installer =
				new ApacheConnectorInstaller(jspInstallDir);

			// httpd.conf is expected directly inside the chosen directory, the same rule
			// SrmBrowseListener.verify applies.
			installer.setConfigFile(new File(serverLoc.getText() + File.separator + "httpd.conf"));

			installer.setRulesPath(jspInstallDir
				+ File.separator + "jsm-" + jjp.getJSM()
				+ File.separator + "services" + File.separator
				+ jjp.getJSE() + File.separator
				+ "properties" + File.separator
				+ "rules.properties");
			
			// DSO is on when any version box is checked; on Unix the separate Do not use DSO box
			// unchecks all three, turning DSO off.
			installer.setDSO(
				this.checkBox133.getState() |
				this.checkBox134.getState() |
				this.checkBox136.getState()
			);
			
			// Only one box in the group can be checked, so at most one of these setVersion calls
			// runs.
			if (checkBox133.getState()) installer.setVersion("");
			if (checkBox134.getState()) installer.setVersion("134");
			if (checkBox136.getState()) installer.setVersion("136");

			String host = jjp.getHost();
			String port = jjp.getPort();
			OrderedProperties props =
				new OrderedProperties(ApacheConnectorInstaller.DEFAULTS);
				
			// Empty fields keep the DEFAULTS values, e.g. a blank port leaves proxyport at 8081.
			if (!host.equals("")) props.put("proxyhost", host);
			if (!port.equals("")) props.put("proxyport", port);
			
			installer.install(props);

			MessageBox mb = new MessageBox
				(parentSetup, "Connector configuration was successful.",
					"Question", apacheActivateListener);

			mb.addButton("Finish").addActionListener(new QuitObserver());
			mb.addButton("Configure Another").addActionListener(new ContinueObserver());
			mb.show();

        } catch (InstallationException e) {
			new MessageBox(parentSetup, e.getMessage(),
				"Information", 0, apacheActivateListener).show();
		}
    }

    /**
     * Builds the whole card: path field with browse button, explanatory labels and the DSO radio
     * group; it also assigns serverLoc, browse and the three checkbox fields that configure and
     * the activate listener read.
     */
    public Panel getServerLocation() {

		/**
		 *   SERVER LOCATION PANEL
		 */

		Container serverPanel = new Panel();
		Container pathPanel = new Panel();

		serverPanel.add(serverLoc = new TextField(35));
		serverPanel.add(browse = new Button(" ... "));

		browse.setFont(new Font("Times", Font.BOLD, 12));
	    browse.addActionListener(new SrmBrowseListener(" ... ", "Apache conf directory"));

		com.velberen.awt.Box pathBox = new com.velberen.awt.Box(serverPanel, "Apache conf directory");
		pathPanel.add(pathBox);
		
		
		String pathExp1 = "You must enter the full path to the Apache 'conf' directory. The " +
			"\ndirectory is under the Apache root directory and contains the " +
			"\n'httpd.conf' file. Use the '...' button to navigate to this " +
			"directory.";

		/**
		 *   DSO OPTIONS PANEL
		 */
		
		Container dsoPanel = new Panel();
		dsoPanel.setLayout(new ColumnLayout());
		CheckboxGroup dsoGroup = new CheckboxGroup();
		
		// On Unix a Do not use DSO choice starts selected; checkBox133 is reassigned just below,
		// so this box is held only by the group and its panel, and choosing it leaves all three
		// version boxes unchecked.
		if (File.separatorChar == '/') {
			checkBox133 = new Checkbox(" Do not use DSO", dsoGroup, true);
			Container c = new Panel();
			c.add(checkBox133);
			dsoPanel.add(c);
		}
		
		// Windows offers no no-DSO choice, so the 1.3.1 - 1.3.3 box starts selected there.
		if (File.separatorChar == '\\') {
			checkBox133 = new Checkbox(" Use 1.3.1 - 1.3.3 DSO", dsoGroup, true);
		} else {
			checkBox133 = new Checkbox(" Use 1.3.1 - 1.3.3 DSO", dsoGroup, false);
		}
		
		Container c2 = new Panel();
		c2.add(checkBox133);
		dsoPanel.add(c2);


		checkBox134 = new Checkbox(" Use 1.3.4 DSO", dsoGroup, false);
		Container c3 = new Panel();
		c3.add(checkBox134);
		dsoPanel.add(c3);
		
		checkBox136 = new Checkbox(" Use 1.3.6 DSO", dsoGroup, false);
		Container c4 = new Panel();
		c4.add(checkBox136);
		dsoPanel.add(c4);
		
		com.velberen.awt.Box dsoBox = 
			new com.velberen.awt.Box(dsoPanel, "DSO Support Options");
		
		Container c5 = new Panel();
		c5.add(dsoBox);
		
		/**
		 *   OVERALL PANEL
		 */
		
		String pathExp2 = "JRun comes with precompiled Apache DSO modules for select" +
			"\nplatforms.  Please see the \"README.apache\" file in your " +
			"\nJRun root directory for available platforms and details.";
		
		ServerPanel overallPanel = new ServerPanel();
		overallPanel.setLayout(new CenteredColumnLayout());

		overallPanel.add(new MultiLineLabel(pathExp1, false) );
		overallPanel.add(pathPanel);

		overallPanel.add(new MultiLineLabel(pathExp2, false) );
		overallPanel.add(c5);

		return overallPanel;


	}

	/**
	 * Serves both the browse button, whose command opens a DirectoryDialog and listens to its
	 * buttons, and that dialog's Select button; dd stays null until the dialog has been opened
	 * once.
	 */
	class SrmBrowseListener implements ActionListener {

		DirectoryDialog dd = null;
		String dialogTitle;
		String commandString;

		public SrmBrowseListener(String commandString, String dialogTitle) {
			this.commandString = commandString;
			this.dialogTitle = dialogTitle;
		}
	
		/**
		 * Accepts a directory only if it holds httpd.conf, copying it into serverLoc; a null or
		 * unsuitable choice leaves the field unchanged and shows a message.
		 */
		public void verify(String dir) {

			if(dir != null) {
				File temp = new File(dir + File.separator + "httpd.conf");
				if(temp.exists()) {
					serverLoc.setText(dir);
					return;
				}
			}

			new MessageBox
				(parentSetup, "An incorrect directory was selected.", "Information",
					0, apacheActivateListener ).show();
		}
	
		public void actionPerformed(ActionEvent e) {

			String action = e.getActionCommand();

			if (action.equals("Select")) {
				if (dd != null) {
					verify(dd.getSelectedDirectory());
				}

			} else if (action.equals(commandString)) {

				dd = DirectoryDialog.getDirectoryDialog(dialogTitle, apacheActivateListener);
				dd.addButtonListener(this);
				dd.show();
			}
		}
	}
	
	
    /**
     * Steps the setup frame back twice to reach an earlier wizard page for another connector.
     */
    class ContinueObserver implements ActionListener {
		public void actionPerformed(ActionEvent e) {
				parentSetup.goBack();
				parentSetup.goBack();
		}
	}

    class QuitObserver implements ActionListener {
		public void actionPerformed (ActionEvent e) {
				System.exit(0);
		}
	}
	
	/**
	 * Matches httpd.conf by name ignoring case, so HTTPD.CONF is also accepted.
	 */
	class ApacheConfigFilter implements FilenameFilter {
	
		public boolean accept(File dir, String name) {
	
			if(name.equalsIgnoreCase("httpd.conf")) {
				return true;
			}
	
			return false;
		}
	}
	
	/**
	 * Collects the browse button and the frame's Back, Next and Cancel buttons; the one instance
	 * is handed to each dialog this panel opens.
	 */
	class ApacheActivateListener extends ActivateListener {
	
		public ApacheActivateListener() {
			addComponent(browse);

			addComponent( parentSetup.getBackButton() );
			addComponent( parentSetup.getNextButton() );
			addComponent( parentSetup.getCancelButton() );		
		}
	}	
}
