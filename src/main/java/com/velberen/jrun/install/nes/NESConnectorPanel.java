/*
 * Builds a setup step that installs a web server connector, then runs the installer from the
 * user's choices. getConnectorTypeInfo lays out the form: a Java or Native connector type with a
 * platform choice, a server version, and a server directory field with a browse button. Any action
 * event calls configure. configure merges the setup frame's JsmJsePanel values and the form's
 * choices into an OrderedProperties seeded with NESConnectorInstaller.DEFAULTS, then calls
 * install. install runs NESConnectorInstaller and reports the result in a MessageBox. Every dialog
 * gets nesActivateListener.
 */
package com.velberen.jrun.install.nes;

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
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Enumeration;

public class NESConnectorPanel extends Panel implements ActionListener, Configurable {
   /**
    * Passed to the installer's setJRunDir on each install.
    */
   String jspInstallDir;
   Panel naviPanel;
   Button browse;
   TextField serverLoc, shutdownPhrase;
   private CardLayout cardLayout;
   private Panel cardPanel;
   SetupFrame parentSetup; 
   private FileDialog fileDialog;
   private CheckboxGroup versionGroup,platformGroup,conTypeGroup;
   private Choice platformChoice;
   /**
    * Given to every MessageBox and DirectoryDialog. It collects the browse button and the frame's
    * back, next and cancel buttons.
    */
   ActivateListener nesActivateListener = null;

   public NESConnectorPanel(String jspInstallDir, SetupFrame parentSetup) {
      parentSetup.setConfigurable(this);
      fileDialog = new FileDialog(parentSetup);
      // The filter accepts only files named obj.conf, ignoring case.
      fileDialog.setFilenameFilter(new NESConfigFilter());
      this.parentSetup = parentSetup;
      setLayout(new BorderLayout());
      this.jspInstallDir = jspInstallDir;
      cardPanel = new Panel();
      cardLayout = new CardLayout();
      cardPanel.setLayout(cardLayout);
      // The form is the only card, so the CardLayout always shows it.
      cardPanel.add("serverloc", getConnectorTypeInfo());
      add(cardPanel, "Center");
      // This must come after getConnectorTypeInfo, because the listener's constructor adds browse,
      // which is still null before the form is built.
      nesActivateListener = new NESActivateListener();
   }

   public void actionPerformed(ActionEvent ae) {

      // Any action runs the whole validate-and-install path.
      configure();
   }

   /**
    * Only existence is tested here. The config/obj.conf check is done in BrowseListener.verify, so
    * a typed path skips it.
    */
   public void install(OrderedProperties options) {
      File fileSpec = new File(serverLoc.getText());
      if(fileSpec.exists()) {
         String filePath = fileSpec.getAbsolutePath();
         // Resolving to an absolute path first means a relative entry such as "https-web" still
         // has a parent. With a working directory of /opt/srv, the parent becomes /opt/srv.
         File installDir = new File(filePath);
         String parallaxHome = installDir.getParent();
         try {
            NESConnectorInstaller installer = new NESConnectorInstaller(parallaxHome);
            // This receives the server directory path itself, not the path of obj.conf.
            installer.setServerObjConf(filePath);
            installer.setJRunDir(jspInstallDir);
            installer.install(options);
            
            // On success, "Finish" ends the JVM and "Configure Another" steps the frame back
            // twice.
            MessageBox mb = new MessageBox(parentSetup, "Connector configuration was successful.", "Question",nesActivateListener);
            mb.addButton("Finish").addActionListener(new QuitObserver());
            mb.addButton("Configure Another").addActionListener(new ContinueObserver());
            mb.show();
         } catch(InstallationException e) {
            // An InstallationException shows its own message. Other exceptions are printed and
            // replaced by a generic failure notice.
            new MessageBox(parentSetup, e.getMessage(), "Information", 0,nesActivateListener).show();
         } catch(Exception e) {
            e.printStackTrace();
            new MessageBox(parentSetup, "Connector configuration was not successful.", "Information", 0,nesActivateListener).show();
         }
      } else {
         new MessageBox(parentSetup, "An incorrect directory was selected.", "Information", 0,nesActivateListener).show();
      }
   }

   /**
    * The array ca gathers the components that the connector type toggles. Index 0 is the platform
    * Choice and indices 1 to 3 are the three version checkboxes, filled in that order through i.
    * No checkbox starts selected, so configure must handle null selections.
    */
   public Panel getConnectorTypeInfo() {
    int i=0;
	Component[] ca = new Component[4];
	    conTypeGroup = new CheckboxGroup();

		Container c0 = new Panel(new FlowLayout(FlowLayout.LEFT));
		Checkbox jav =new Checkbox("Java",conTypeGroup,false);
		c0.add(jav);

		Container cbnr = new Panel(new FlowLayout(FlowLayout.LEFT));
		Checkbox natv = new Checkbox("Native",conTypeGroup,false);
		// Choice selects its first added item automatically, so getSelectedItem is non-null
		// whenever PLATFORMS has at least one name.
		ca[i++] =  platformChoice =  new Choice();
		setPlatformChoices(platformChoice);
		cbnr.add(natv);
		cbnr.add(platformChoice);

		Container cpc = new Panel(new ColumnLayout());
		cpc.add("North", c0);
		cpc.add("South", cbnr);
		Box box = new Box(cpc,"Connector Type");
		
	    Container c1 = new Panel(new ColumnLayout());
		versionGroup = new CheckboxGroup();
	    // The version labels are matched literally in configure, so renaming one here changes
	    // which version code is sent.
	    Checkbox v2 = (Checkbox)(ca[i++] = new Checkbox("2.0", versionGroup, false));
		Checkbox v3 = (Checkbox)(ca[i++]  = new Checkbox("3.0", versionGroup, false));
	    Checkbox v35 = (Checkbox)(ca[i++] = new Checkbox("3.5/3.6", versionGroup, false));
	    c1.add(v2);
	    c1.add(v3);
	    c1.add(v35);
		Box vr = new Box(c1,"Server Version");
	    	 
    	// One row and two columns place the type box and the version box side by side.
    	Container c2 = new Panel(new GridLayout(1,2));
    	c2.add(box);
    	c2.add(vr);


	    Container p1 = new Panel();
	    p1.add(serverLoc = new TextField(35));
   	    p1.add(browse = new Button(" ... "));
   	    browse.setFont(new Font("Times",Font.BOLD,12));
   	    Box box1 = new Box(p1,"Netscape https or httpd directory");

   	    Container p2 = new Panel();
   	   	p2.add(box1);


 		// The listener is built with the button's own label, so the button's action command " ...
 		// " matches commandString and opens the directory dialog.
 		browse.addActionListener(new BrowseListener(" ... ")); 

        /*
   		 * The help string for the Netscape https or httpd directory.
   		 */
   	    String nesDirHelp =
   	    	"You must enter the full path to the Netscape https or httpd directory.\n" +
   	    	"This directory is usually under the Netscape root and has the general\n" +
   	    	"form of https-<servername> or httpd-<servername>. Use the '...' button\n" +
   	    	"to navigate to this directory.";

   	    /*
   		 * The help string for the Connector Type.
   		 */
   	    String cnTypeStr =
   	    	"JRun provides a Java connector and variably a Native connector for the\n" +
		    "Netscape web server. The Java connector should be selected for conditions\n" +
			"when a Native connector for your platform is not available in the choice\n" +
			"box.";

   	    Container p3 = new Panel(new GridLayout(2,1));
   	    p3.add(new MultiLineLabel(nesDirHelp, false));
   	    p3.add(p2);

        Container p4 = new Panel(new BorderLayout());;
        p4.add("North", new MultiLineLabel(cnTypeStr, false));
        p4.add("South",c2);

   	    MainPanel msp = new MainPanel(this,new BorderLayout());
        msp.add("North", p3);
        msp.add("Center", p4);


	    // Reacts only to SELECTED events. Choosing Java (greyout true) disables the platform
	    // choice and all version boxes. Choosing Native re-enables them. Until one is picked, all
	    // of them stay enabled.
	    class GreyOutListener implements ItemListener {
    	    Component[] checkboxes;
    	    boolean greyout;

			public GreyOutListener(Component[] checkboxes, boolean greyout) {
				this.checkboxes = checkboxes;
				this.greyout = greyout;
			}

    		public void itemStateChanged(ItemEvent ev) {
		        if (ev.getStateChange() == ItemEvent.SELECTED) {
			        for (int i = 0; i < checkboxes.length; i++) {
	            	   	if(greyout){
		            		checkboxes[i].setEnabled(false);
	            		} else {
		            		checkboxes[i].setEnabled(true);
	            		}
	        	   	}
	        	}
	     	}
	     }

	     jav.addItemListener(new GreyOutListener(ca,true));
	     natv.addItemListener(new GreyOutListener(ca,false));

		return(msp);
   }

   /**
    * Adds each property name of PLATFORMS as an item, in the order its propertyNames enumeration
    * yields them.
    */
   private void setPlatformChoices(Choice cc) {
		for (Enumeration e = NESConnectorInstaller.PLATFORMS.propertyNames();e.hasMoreElements();) {
			String platformString = (String) e.nextElement();
			cc.add(platformString);
		}
   }

   /**
    * Reads both checkbox groups, which getConnectorTypeInfo must already have created.
    */
   public void configure() {

      JsmJsePanel jsmJseConfig = parentSetup.getJsmJsePanel();
	  Checkbox conType = conTypeGroup.getSelectedCheckbox();
	  Checkbox version = versionGroup.getSelectedCheckbox();

      // The defaults stay in effect for any key not put below.
      OrderedProperties options = new OrderedProperties(NESConnectorInstaller.DEFAULTS);
      options.put("jse", jsmJseConfig.getJSE());
	  options.put("jsm", jsmJseConfig.getJSM());
	  String host = jsmJseConfig.getHost();
	  String port = jsmJseConfig.getPort();
	  // An empty host or port keeps the default proxy values. getHost and getPort must not return
	  // null here.
	  if(!host.equals(""))
	  	options.put("proxyhost", host);
      if(!port.equals(""))
      	options.put("proxyport", port);

	  // Without a connector type nothing is installed, and the user is asked to choose one.
	  if(conType==null){
	  	  new MessageBox(parentSetup, "A connector type was not selected.  Please select a connector type.",
		        		     "Information", 0,nesActivateListener).show();
		  return;
	  }

	  	// The Java path ignores the version and platform entirely, even if they were selected.
	  	if(conType.getLabel().equals("Java")){

	  		options.put("type", "java");
	  		install(options);

	  	} else if (conType.getLabel().equals("Native")){

	  			// Native needs a version. Without one, a message is shown and install is not
	  			// called.
	  			if(version!=null) {
					options.put("type", "native");
	  				options.put("platform", platformChoice.getSelectedItem());
	  				String sversion = version.getLabel();
	  				// Labels map to codes: "2.0" becomes 20 and "3.0" becomes 30. Anything else,
	  				// which here is only "3.5/3.6", becomes 35.
	  				if(sversion.equals("2.0"))
	  					options.put("version", "20");
	  				else if(sversion.equals("3.0"))
	  					options.put("version", "30");
	  				else
	  					options.put("version", "35");

	  				install(options);
	  			} else {
	  	   			new MessageBox(parentSetup, "A version was not selected.  Please select a server version.",
		        		     "Information", 0,nesActivateListener).show();
	  			}
	  	}
   }

   /**
    * Used by fileDialog so that only obj.conf files are listed.
    */
   class NESConfigFilter implements FilenameFilter {
      public boolean accept(File dir, String name) {
         if(name.equalsIgnoreCase("obj.conf")) {
            return true;
         }
         return false;
      }
   }

   /**
    * Registers browse and the frame's navigation buttons. browse must already exist when this is
    * constructed.
    */
   class NESActivateListener extends ActivateListener {
      public NESActivateListener() {
         super();
         addComponent(browse);
         addComponent(parentSetup.getBackButton());
         addComponent(parentSetup.getNextButton()); 
         addComponent(parentSetup.getCancelButton());	
      }
   }

     
   class QuitObserver implements ActionListener {
      public void actionPerformed(ActionEvent event) {
         System.exit(0);
      }
   }

   /**
    * Two goBack calls move the frame back two steps from this panel.
    */
   class ContinueObserver implements ActionListener {
      public void actionPerformed(ActionEvent event) {
         parentSetup.goBack();
         parentSetup.goBack();
      }
 
   }
   /**
    * One instance serves both the browse button and the dialog's buttons, and tells them apart by
    * action command. fd remembers the last dialog it opened.
    */
   class BrowseListener implements ActionListener {
	  DirectoryDialog fd = null;
	  String commandString;

     public BrowseListener(String commandStr) {
        super();
        this.commandString = commandStr;
     }

	  private void verify(String filePath) {
     	// For a choice of /opt/srv/https-web, the file /opt/srv/https-web/config/obj.conf must
     	// exist, or the field stays unchanged and an error is shown.
     	if(filePath!=null &&
     	   new File(filePath+File.separator+"config"+File.separator+"obj.conf").exists()) {

     		serverLoc.setText(filePath);
     	} else {
     		new MessageBox(parentSetup, "An incorrect directory was selected.",
     		     "Information", 0,nesActivateListener).show();
     	}
     }

     public void actionPerformed(ActionEvent ae) {
			String s = ae.getActionCommand();
			// A "Select" that arrives before any dialog was opened is ignored, because fd is still
			// null.
			if(s.equals("Select")) {
			if(fd != null)
				verify(fd.getSelectedDirectory());
 			} else if(s.equals(commandString)) {
				// Each click builds a new dialog and replaces fd.
				fd = DirectoryDialog.getDirectoryDialog("Netscape https or httpd Directory",nesActivateListener);
				fd.addButtonListener(this);
				fd.show();
			}
     }
   }

   /**
    * "Ok" installs a Java connector using only the defaults plus the shutdown phrase, without the
    * JsmJsePanel values that configure adds. "Cancel" only reports the cancellation.
    */
   class InputMessageBoxListener implements ActionListener {
      public void actionPerformed(ActionEvent ae) {
        String s = ae.getActionCommand();
        if(s.equals("Ok")) {
           OrderedProperties options = new OrderedProperties(NESConnectorInstaller.DEFAULTS);
             options.put("shutdown", shutdownPhrase.getText());
             options.put("type", "java");
           install(options);
        } else if(s.equals("Cancel")) {
           new MessageBox(parentSetup, "Connector configuration was cancelled.",
        		          "Information", 0,nesActivateListener).show();
        }
      }
   }

}
