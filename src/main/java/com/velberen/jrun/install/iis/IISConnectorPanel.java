/*
 * Provides the AWT setup page for the IIS connector: a scripts-directory field with a browse
 * button, a global filter checkbox and a platform choice. It registers itself with the SetupFrame
 * as its Configurable. configure checks the directory, takes jsm, jse and proxy values from the
 * frame's JsmJsePanel, and runs IISConnectorInstaller.install. Each result appears in a MessageBox
 * given an ActivateListener listing the browse button and the frame's Back, Next and Cancel
 * buttons. After a success, Finish exits and Configure Another steps the frame back twice.
 */
package com.velberen.jrun.install.iis;

import com.velberen.awt.ActivateListener;
import com.velberen.awt.Box;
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
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

public class IISConnectorPanel extends Panel implements ActionListener, Configurable {

  /**
   * Created in getBoxedPlatforms; configure reads its selected checkbox label as the platform.
   */
  private CheckboxGroup platformGroup = null;
  /**
   * The JRun root handed to each IISConnectorInstaller this panel creates.
   */
  private String jspInstallDir = null;
  private FileDialog fileDialog;
  private CardLayout cardLayout;
  private Panel cardPanel;
  /**
   * Left package-private because BrowseListener writes the chosen directory into it.
   */
  TextField scriptsLoc;
  private Checkbox globalFilter;
  SetupFrame parentSetup;
  Button browse;
  
  private String fileBrowseMessage;
  
  //ActivateListener to iis options panel
  private ActivateListener iisActivateListener = null;
 
  /**
   * Besides building the layout, this assigns scriptsLoc, browse, globalFilter and platformGroup,
   * which configure and the listeners read, so it must run before any of them.
   */
  public Panel getScriptsLocation() {
    Container scriptsLocPanel;
    Container scriptsPanel;
    browse = null;
    scriptsLocPanel = new Panel();
    
    //File field and browse button.
    scriptsLocPanel.add(scriptsLoc = new TextField(35));
    // The label " ... " is also the button's action command, which BrowseListener matches.
    scriptsLocPanel.add(browse = new Button(" ... "));
    browse.setFont(new Font("Times", Font.BOLD, 12));
    
    //Basic configuration panel 
    Box scriptsLocBox = new Box(scriptsLocPanel, "IIS '/scripts' directory");
    scriptsPanel = new Panel();
    scriptsPanel.add(scriptsLocBox);
    
    browse.addActionListener(new BrowseListener());

    // Checked by default, matching install's default of "true" for globalfilter.
    globalFilter = new Checkbox("Add JRun as a global filter to IIS", true);
    Box globalFilterBox = new Box(globalFilter, "JRun global filter");
    Container globalPanel = new Panel();
    globalPanel.add(globalFilterBox);
    
    String description = "You must enter the full path to the IIS 'scripts' directory. This \n"
                        +"directory is under the IIS root. This is the destination directory where\n"
                        +"the JRun Native connector files will be copied to. Use the '...' button\n"
                        +"to navigate to this directory.";
    String addFilterDesc = "Checking the Global Filter will enable IIS to send requests containing the\n"
                          +"'/servlet' pattern to JRun. For example: a request for SnoopServlet would\n"
                          +"be 'http://localhost/servlet/SnoopServlet'. If the box is unchecked, then\n"
                          +"SnoopServlet will have to be requested as \n"
                          +"http://localcalhost/scripts/jrun.dll/SnoopServlet'";

    // Anonymous subclass only to give the page a 10-pixel margin on every side.
    Panel serverPanel = new Panel()
                            { public Insets getInsets() { return new Insets(10, 10, 10, 10); }  };
    Container top = new Panel(new GridLayout(2,1));
    top.add(new MultiLineLabel(description, false));
    top.add(scriptsPanel);
    
    Container bot = new Panel(new BorderLayout());
    bot.add("North", new MultiLineLabel(addFilterDesc, false));
    
    Container specificPanel = new Panel();
    specificPanel.add(globalPanel);
    specificPanel.add(getBoxedPlatforms());
    bot.add("Center", specificPanel);
    
    serverPanel.setLayout(new BorderLayout());
    serverPanel.add("North", top);
    serverPanel.add("Center", bot);
    return serverPanel;
  }
  
  public IISConnectorPanel(String jspInstallDir, SetupFrame parent) {
    // Registration comes first, so the frame holds this panel even before its components are
    // built.
    parent.setConfigurable(this);

    fileDialog = new FileDialog(parent);
    setLayout(new BorderLayout());
    this.jspInstallDir = jspInstallDir;
    parentSetup = parent;
    
    cardPanel = new Panel();
    cardLayout = new CardLayout();
    cardPanel.setLayout(cardLayout);
    cardPanel.add("serverloc", getScriptsLocation());
    add(cardPanel, BorderLayout.CENTER);
    
    // Created last because its constructor adds browse, which stays null until getScriptsLocation
    // has run.
    iisActivateListener = new IISActivateListener();
  }
  
  private void setFileBrowseMessage(String msg) {
    fileBrowseMessage = msg;
  }
  
/**
 * Any action event delivered here runs the whole configuration.
 */
public void actionPerformed(ActionEvent evt) {
    configure();
}

  private Panel getBoxedPlatforms()
  {
    platformGroup = new CheckboxGroup();
    Checkbox intel = new Checkbox(IISConnectorInstaller.INTEL, platformGroup, true);
    Checkbox alpha = new Checkbox(IISConnectorInstaller.ALPHA, platformGroup, false);
    Container plafPanel = new Panel(new ColumnLayout());
    plafPanel.add(intel);
    plafPanel.add(alpha);
    return new Box(plafPanel, "Platform");
  }

  public void configure() {
    JsmJsePanel jsmJSEPanel = parentSetup.getJsmJsePanel();
    String scriptsDir = scriptsLoc.getText();

    // The path must be a non-empty, existing directory whose name ends in "scripts" in any case:
    // "C:\Inetpub\Scripts" passes, "C:\Inetpub\scripts\" fails because of the trailing separator.
    if (scriptsDir != null && !scriptsDir.equals("") &&
        new File(scriptsDir).isDirectory() && scriptsDir.toLowerCase().endsWith("scripts")) {
      try {
        IISConnectorInstaller installer = new IISConnectorInstaller(jspInstallDir);
        installer.setScriptsDir(scriptsDir);

        OrderedProperties props = new OrderedProperties(); // list of properties should be placed in here

        props.put("jsm", jsmJSEPanel.getJSM());
        props.put("jse", jsmJSEPanel.getJSE());
        props.put("globalfilter", ""+globalFilter.getState());
        // The label is one of the installer's platform constants, so it names the source
        // subdirectory directly.
        props.put("platform", platformGroup.getSelectedCheckbox().getLabel());

        String pHost = jsmJSEPanel.getHost();
        String pPort = jsmJSEPanel.getPort();

        // Empty proxy fields are left out, so jrun.ini keeps its shipped values; set fields apply
        // only if jrun.ini already lists those keys.
        if (!pHost.equals(""))
          props.put("proxyhost", pHost);
        if (!pPort.equals(""))
          props.put("proxyport", pPort);

        installer.install(props); //do config here
      } catch (InstallationException e) {
        new MessageBox(parentSetup, e.getMessage(), "Information", 0, iisActivateListener).show();
        // Returning here keeps the success dialog from appearing after a failure.
        return;
      }

      MessageBox mbox = new MessageBox(parentSetup, "Connector configuration was successful.", "Question",
                iisActivateListener);
      mbox.addButton("Finish").addActionListener(new QuitObserver());
      mbox.addButton("Configure Another").addActionListener(new ContinueObserver());
      mbox.show();
    } else {
      new MessageBox(parentSetup, "The selected directory is not recognized as a 'scripts' directory.", "Information", 0, iisActivateListener).show();
    }
  }

  /**
   * One instance listens both to the browse button and to the dialog's buttons and tells them
   * apart by action command. " ... " opens a dialog and keeps it in dd, "Select" copies its
   * directory into the field, and other commands are ignored.
   */
  class BrowseListener implements ActionListener {
    DirectoryDialog dd = null;
    public void actionPerformed(ActionEvent evt) {
      String cmd = evt.getActionCommand();
      if (cmd.equals("Select")) {
        // Guards a "Select" that arrives before any dialog was opened.
        if (dd != null) {
	  scriptsLoc.setText(dd.getSelectedDirectory());
	}
      } else if (cmd.equals(" ... ")) {
		ActivateListener dialogActivateListener = new ActivateListener();
				
		dialogActivateListener.addComponent(browse);
		dialogActivateListener.addComponent(parentSetup.getBackButton());
		dialogActivateListener.addComponent(parentSetup.getNextButton());
		dialogActivateListener.addComponent(parentSetup.getCancelButton());
		dd = DirectoryDialog.getDirectoryDialog("Scripts Directory", 
												dialogActivateListener);
		dd.addButtonListener(this);
		dd.show();
      }
    }
  }
    
  class IISActivateListener extends ActivateListener
  {
      public IISActivateListener()
      {
        addComponent(browse);
        addComponent(parentSetup.getBackButton());
        addComponent(parentSetup.getNextButton());
        addComponent(parentSetup.getCancelButton());
      }
  }
  class QuitObserver implements ActionListener {
    public void actionPerformed(ActionEvent evt) {
      // Ends the whole setup program with status 0.
      System.exit(0);
    }
  }
  class ContinueObserver implements ActionListener {
    public void actionPerformed(ActionEvent evt) {
      parentSetup.goBack();
      parentSetup.goBack();
    }
  }
}
