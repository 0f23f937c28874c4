/*
 * AWT setup wizard: a frame holding a card-layout panel of pages above a Back/Next/Cancel button
 * row, where each page panel reads and writes fields of this frame. Pressing Next asks the current
 * card's validateData and advances only when it passes. A card that is not a DataValidator is cast
 * to Configurable and configured after doJRunSetup. doJRunSetup rewrites the jsm-default property
 * files under the install directory from the web-server, request-mapping and admin choices made on
 * earlier pages. main turns "-key value" argument pairs into properties and opens the wizard,
 * keeping it in the static parentFrame that the pages use as their message box parent.
 */
package com.velberen.jrun.install;

import com.velberen.awt.AWTUtils;
import com.velberen.awt.ActivateListener;
import com.velberen.awt.Box;
import com.velberen.awt.ButtonPanel;
import com.velberen.awt.ColumnLayout;
import com.velberen.awt.DirectoryDialog;
import com.velberen.awt.IconCanvas;
import com.velberen.awt.MessageBox;
import com.velberen.awt.MultiLineLabel;
import com.velberen.awt.SmartCardLayout;
import com.velberen.jrun.install.wsapi.WSAPIConnectorPanel;
import com.velberen.util.OrderedProperties;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

/**
 * JRun Setup program.
 */
public class JRunSetupGUI extends SetupFrame implements ActionListener {

    /**
     * Names under which setupCards registers each page in the card layout; goBack compares against
     * START_PANEL to decide whether Back stays enabled.
     */
    public static final String START_PANEL = "start";
    public static final String INSTALL_DIR_PANEL = "installdir";
    public static final String LICENSE_KEY_PANEL = "licensekey";
    public static final String REMOTE_ADMIN_PANEL = "admin";
    public static final String WEB_SERVER_PANEL = "webserver";
    public static final String MAP_REQUEST_PANEL = "requestmap";
    public static final String SERVER_CHOOOSE_PANEL = "choose";
    public static final String JSM_JSE_PANEL = "jsmjse";
    public static final String MIGRATION_OPTION_PANEL = "migrate";

    /**
     * actionPerformed matches the action command against these exact strings, leading and trailing
     * spaces included.
     */
    final static String backCmd = " < Back ";
    final static String nextCmd = "  Next > ";
    final static String cancelCmd = " Cancel ";

    /**
     * Set through setConfigurable and cleared by goBack; while set, goNext configures instead of
     * moving when the next card is a WSAPIConnectorPanel.
     */
    private Configurable configurable = null;
    TextField installDirInput = null;
    TextField licenseKeyInput = null;
    LicenseInfo licenseInfo = null;
    /**
     * Starts as the jsmDir constructor argument and is overwritten by InstallDirPanel on Next;
     * every property file path in doJRunSetup and the migration code is built under it.
     */
    String installDirectory;
    Button back, next, cancel;
    SmartCardLayout cardLayout;
    Panel mainPanel;
    ButtonPanel naviPanel;
    CheckboxGroup serverTypes;
    /**
     * Assigned only in main, after the constructor has returned; page panels use it as the parent
     * of their message boxes and cast it back to JRunSetupGUI.
     */
    public static SetupFrame parentFrame;
    /**
     * Starts from the constructor argument and is overwritten by LicensePanel: true for a valid
     * entered key, false for an empty field. doJRunSetup uses it to decide whether to update the
     * license and write the admin login.
     */
    boolean isPro;
    /**
     * When true, doJRunSetup returns success without touching any property file.
     */
    boolean connectorOnly=false;
    JsmJsePanel jsmjsePanel=null;

    static String MIGRATE_NONE = "No Migrate";
    static String MIGRATE_21X = "From 2.1.x";
    static String MIGRATE_22X = "From 2.2.x";
    TextField oldJRunDir;
    /**
     * Filled in by MigrationPanel with the trimmed old directory and which marker file it found
     * there; doDefaultMigrate reads all three.
     */
    String s_oldDir=null;
    boolean is21xMigrate=false;
    boolean is22xMigrate=false;

    CheckboxGroup mappingScheme;
    static String MAP_ALL="Pass all requests to JRun";
    static String MAP_SERVLET = "Pass only mapped servlet requests to JRun (Recommended)";

	CheckboxGroup serverOption;
	static String JWS_OPTION = "Use JRun Web Server as the default.";
	static String EWS_OPTION = "Use External Web Server as the default. (Recommended)";

    TextField rootUsernameText,rootPasswordText;

    static final String IIS = "IIS/PWS 3.0/4.0";
    static final String WEBSITE = "WebSite Pro 2.x";
    static final String NSAPI = "Netscape FastTrack/Enterprise";
    static final String APACHE = "Apache 1.2/1.3";

    /**
     * Created at the end of the constructor because its constructor registers the three navigation
     * buttons, which must already exist.
     */
    ActivateListener setupActivateListener = null;

    /**
     * Moves the card layout one page forward or, when a Configurable is set and the next card is a
     * WSAPIConnectorPanel, runs the property setup and configure instead of moving.
     */
    public void goNext()
    {
        String nextName=cardLayout.nextComponentName();

        // only when there is one more 'card' is it considered a
        // configurable component. They are at the end, so its ok.

        if(configurable!=null && (cardLayout.nextComponent() instanceof WSAPIConnectorPanel)){
            // configure runs only if every property file was written; on failure doJRunSetup has
            // already shown a message box and the card does not change.
            if(doJRunSetup())
                configurable.configure();
        }
        else if(!nextName.equals(cardLayout.currentComponentName()))
        {
            // Every card after the first gets all three buttons enabled. Only goBack disables Back
            // again, on the start card. On the last card nothing moves and the buttons stay as set.
            cardLayout.show(mainPanel,nextName);
            setNavi(true,true,true);
        }
    }
    public Button getCancelButton(){return cancel;}
    public Button getBackButton(){return back;}
    /**
     * The parameters shadow the button fields, hence the this. prefix on each button.
     */
    public void setNavi(boolean back,
                        boolean next,
                        boolean cancel)
    {
        this.back.setEnabled(back);
        this.next.setEnabled(next);
        this.cancel.setEnabled(cancel);
    }
    public Button getNextButton(){return next;}
    public void setConfigurable(Configurable c)
    {
        this.configurable=c;
    }

    // configures the properties for jse & jsm to be run with a connector
    public boolean doJRunSetup()
    {
        // A connector-only install returns here, so none of the files below are loaded or saved.
        if(connectorOnly)
            return true;

        // For pro installs, the license captured by LicensePanel is written into the install
        // before the property files are edited.
        if(isPro)
            ConnectorInstaller.updateJSMLicense(installDirectory,this.licenseInfo);


        // Each path is relative to installDirectory, and fn is reassigned before each load so the
        // catch blocks name the file that failed; for example, installDirectory C:\jrun gives
        // C:\jrun\jsm-default\properties\jsm.properties on Windows.
        String fnshort = "jsm-default"+File.separator+
            "properties"+File.separator+
            "jsm.properties";

		String fn = installDirectory+File.separator+fnshort;
		try
		{
			OrderedProperties op = ConnectorInstaller.loadProperties(fn);
			// The admin port is overwritten every time, while the redirect settings below are
			// filled in only when the file lacks them, so existing values survive.
			op.put("admin.port","57860");
			// redirect stdout/stderr
			if(op.getProperty("redirect.stdout")==null)
				op.put("redirect.stdout","true");
			if(op.getProperty("redirect.stderr")==null)
				op.put("redirect.stderr","true");
			ConnectorInstaller.saveProperties(fn,op,null);

			// set the mapping rules in jsm-default/services/jse/properties/rules.properties

			fnshort = "jsm-default"+File.separator+
				"services"+File.separator+
				"jse"+File.separator+
				"properties"+File.separator+
				"rules.properties";

			fn = installDirectory+File.separator+fnshort;

			op = ConnectorInstaller.loadProperties(fn);

			// map /jws/ to the 'file' servlet and .shtml files to the ssi filter
			op.put("/jws/","file"); // always add the /jws virtual directory
			op.put("*.shtml","ssifilter");

			// add 'all' directory mapping if the option is chosen
			String sel = serverOption.getSelectedCheckbox().getLabel();
			Checkbox mapRequest = mappingScheme.getSelectedCheckbox();

			// The root mapping "/" to the file servlet is added when the internal web server is
			// the default, or when all requests are passed to JRun. With external server plus
			// servlet-only mapping, the preselected pair, no "/" entry is written.
			if (sel.equals(this.JWS_OPTION))
				op.put("/","file");
			else if (mapRequest!=null && mapRequest.getLabel().equals(JRunSetupGUI.MAP_ALL))
				op.put("/","file");

			ConnectorInstaller.saveProperties(fn,op,null);

			// fix servlet file properties to stop using filter
			// class and use URL filter and file servlet

			fnshort = "jsm-default"+File.separator+
				"services"+File.separator+
				"jse"+File.separator+
				"properties"+File.separator+
				"servlets.properties";

			fn = installDirectory+File.separator+fnshort;
			op = ConnectorInstaller.loadProperties(fn);

			// Defines the file, ssifilter and urlfilter servlets with empty args and preload on;
			// the /jws/ and *.shtml rules written above name file and ssifilter.
			op.put("servlet.file.code","com.velberen.servlets.file.FileServlet");

            op.put("servlet.file.args","");
			op.put("servlet.file.preload","true");

            op.put("servlet.ssifilter.code","com.velberen.jrun.plugins.ssi.SSIFilter");
            op.put("servlet.ssifilter.preload","true");
            op.put("servlet.ssifilter.args","");

            op.put("servlet.urlfilter.code","com.velberen.jrun.plugins.filters.URLRewriterFilter");
            op.put("servlet.urlfilter.args","");
            op.put("servlet.urlfilter.preload","true");


            // The jrunssi, urlrewriter and ssi servlet definitions are taken out of the same file
            // before it is saved.
            op.remove("servlet.jrunssi.code");
            op.remove("servlet.jrunssi.args");
            op.remove("servlet.jrunssi.preload");
            op.remove("servlet.urlrewriter.code");
            op.remove("servlet.urlrewriter.args");
            op.remove("servlet.urlrewriter.preload");
            op.remove("servlet.ssi.code");
            op.remove("servlet.ssi.args");
            op.remove("servlet.ssi.preload");

			ConnectorInstaller.saveProperties(fn,op,null);


            // Username and password are trimmed first. For example, admin with pw1 writes
            // login.admin=pw1 and login.admin.jsm=root into properties/pass.properties.
            if(isPro) { // pro users select username and password
                String un = rootUsernameText.getText().trim();
                String pw = rootPasswordText.getText().trim();
                String unKey = "login."+un;
                String unKey2 = unKey+".jsm";


                fnshort = "properties"+File.separator+
                    "pass.properties";

                fn = installDirectory+File.separator+fnshort;
                op=ConnectorInstaller.loadProperties(fn);
                op.put(unKey,pw);
                op.put(unKey2,"root"); // grant root access to this user
                ConnectorInstaller.saveProperties(fn,op,null);
            }
			return true;
		}
		catch(FileNotFoundException fnfe)
		{
			// Files saved before the failing one keep their changes; the method then returns false
			// and the caller does not configure.
			new MessageBox(this.parentFrame,"Could not find "+fn,"Information",0,setupActivateListener).show();
		}
		catch(IOException ioe)
		{
			new MessageBox(this.parentFrame,"Error updating "+fn,"Information",0,setupActivateListener).show();
		}
		return false;
	}

    /**
     * Builds the migration card: explanatory text, a directory field with a Browse button, and an
     * empty label that MigrationPanel fills with a wait message while it copies files. The field
     * is kept in oldJRunDir for MigrationPanel to read.
     */
    private Panel getMigrationOptionPanel()
    {
        Panel mainPanel;
        MultiLineLabel label1 = new MultiLineLabel(
            "This installation of JRun can migrate property settings of a \n"+
            "previously installed JRun. Property settings of the previous \n"+
            "installation that conflict with this version will be overritten with\n"+
            "the newer settings. Additional settings will be migrated over. Use the\n"+
            "directory browser to navigate to the root directory of the previous\n"+
            "installation of JRun (including the '2.2' directory if present), or \n"+
            "select 'Next' immediately if you do not wish to migrate the properties\n"+
            "of a previously installed version of JRun.", false);

        Container p1 = new Panel();
        TextField dirInput = null;
        Button browse;

        p1.add(dirInput = new TextField(35));
        p1.add(browse=new Button("Browse"));
        browse.setFont(new Font("Times",Font.BOLD,12));
        Box b1 = new Box(p1,"Select Older JRun Root directory to migrate properties");
        oldJRunDir= dirInput;

        // BrowseListener writes the chosen directory back into this same field.
        browse.addActionListener(new BrowseListener(browse,dirInput));

        mainPanel = new MigrationPanel(this);

        mainPanel.setLayout(new GridLayout(2,1));
        mainPanel.add(label1);
        Container rowPanel = new Panel();
        Container rowPanel2 = new Panel();
        rowPanel2.add(b1);
        rowPanel.setLayout(new GridLayout(2,1));
        rowPanel.add(rowPanel2);
        ((MigrationPanel) mainPanel).wait_label = new Label(); // empty placeholder space for text
        rowPanel.add(((MigrationPanel) mainPanel).wait_label);
        mainPanel.add(rowPanel);

        return mainPanel;

    }


    /**
     * Builds the remote-admin card with fields kept in rootUsernameText and rootPasswordText.
     * RemoteAdminPanel prefills and checks them, and doJRunSetup writes them to pass.properties
     * for pro installs.
     */
    private Panel getRemoteAdminPanel()
    {
        Panel mainPanel,tempPanel;

        rootUsernameText = new TextField(10);
        tempPanel = new Panel(new FlowLayout(FlowLayout.LEFT));
        tempPanel.add(new Label("Username: "));
        tempPanel.add(rootUsernameText);
        Container p1 = tempPanel;

        rootPasswordText=new TextField(10);
        tempPanel = new Panel(new FlowLayout(FlowLayout.LEFT));
        tempPanel.add(new Label("Password: "));
        tempPanel.add(rootPasswordText);
        Container p2 = tempPanel;

        Container p3 = new Panel(new GridLayout(1,2));
        p3.add(p1);
        p3.add(p2);

        Box b1 = new Box(p3,"Remote Admin Login Info");

        MultiLineLabel label1 = new MultiLineLabel(
            "JRunPro allows you to run the admin remotely, for security\n"+
            "please set a username, and password.\n\n", false
        );

        p1 = new Panel(new BorderLayout());
        p1.add("North",label1);
        p1.add("South",b1);

        mainPanel=new RemoteAdminPanel(this);
        mainPanel.add(p1);
        return mainPanel;
    }
/**
 * This is the constructor for the setup program.
 *@param isPro Is this pro install?
 *@param jsmDir This is a default 'guess' as to the location of the jsm-xxx directories or null if this is a new installatation
 */
    public JRunSetupGUI(String jsmDir,boolean isPro, String title) {
		super(title);
        this.isPro=isPro;
        // Set before setupCards so getInstallDirPanel can prefill its directory field with this
        // guess.
        this.installDirectory=jsmDir;
		// Created ahead of setupCards, which adds it as the last card.
		jsmjsePanel = new JsmJsePanel(this);

        setBackground(Color.lightGray);
        setLayout(new BorderLayout());
        mainPanel = new Panel();
        mainPanel.setLayout(cardLayout = new SmartCardLayout());

        setupCards(mainPanel);

        naviPanel = new ButtonPanel();
        back = naviPanel.add(backCmd);
        next = naviPanel.add(nextCmd);
        cancel = naviPanel.add(cancelCmd);

        back.addActionListener(this);
        next.addActionListener(this);
        cancel.addActionListener(this);
        // Back starts disabled because the first card shown is the start page.
        setNavi(false, true, true);

        add("Center", mainPanel);
        add("South", naviPanel);
        cardLayout.first(mainPanel);

        resize(460, 435);
        show();
        // Built after show() and after the buttons, since its constructor reads the three
        // navigation buttons.
        setupActivateListener = new SetupActivateListener();
    }

    /**
     * Back stays enabled unless the card being returned to is the start page. Clearing
     * configurable makes a later Next move between cards again rather than configure.
     */
    public void goBack(){
        if(cardLayout.previousComponentName().equals(START_PANEL))
            setNavi(false,true,true);
        else
            setNavi(true,true,true);

        cardLayout.show(mainPanel,cardLayout.previousComponentName());
        this.configurable=null;
    }

    public static void main(String args[])
    {
        Properties p = new Properties();
        boolean isPro=true; // is this pro or not
        String jsmDirs=null;
		boolean doSilent = false;

        // Arguments are read in pairs, and substring(1) drops the first character of each key
        // whatever it is, so -jrundir C:\jrun becomes the property jrundir=C:\jrun.
        if(args.length>0){
            for(int i=0;i<args.length;++i){
                String key = args[i];
                String value=null;
                if((i+1) < args.length)
                {
                    ++i;
                    value = args[i];
                }
                key=key.substring(1);
				// a last flag without a value is left out, as Properties takes no null
				if(value!=null)
					p.put(key,value);
            }
        }

		jsmDirs = p.getProperty("jrundir");

		// hard-coded default directory, used only when doSilent is set
		if(doSilent && jsmDirs==null)
		{
			jsmDirs = "d:\\program files\\example vendor\\jse\\2.2";
		}
		else if(jsmDirs!=null)
		{
			try
			{
				// The directory is made canonical; if that throws, the wizard starts with no
				// directory guess.
				jsmDirs = (new File(jsmDirs)).getCanonicalPath();
			}
			catch(Exception x)
			{
				jsmDirs = null;
			}
		}

        // The constructor already shows the window, and parentFrame is set only once it returns.
        parentFrame = new JRunSetupGUI((jsmDirs),isPro,"JRun Setup Wizard");
    }

    public void actionPerformed(ActionEvent e)
    {
        String str = e.getActionCommand();
        // Cancel asks for confirmation, and the QuitObserver attached to the message box handles
        // the answer.
        if(str.equals(cancelCmd) == true)
        {
            MultiLineLabel l1=new MultiLineLabel(
            "Warning: Quiting now will render your installation\n"+
            "incomplete and JRun will not function without a \n"+
            "completely new installation being performed.  Quit now?");
            MessageBox mb=new MessageBox(this,l1,"Question",
                                         1,setupActivateListener);
            mb.addActionListener(new QuitObserver());
            mb.show();
        }
        else if(str.equals(backCmd))
            goBack();
        else if(str.equals(nextCmd))
        {
            Component currentComponent = cardLayout.currentComponent();

            // A DataValidator card moves forward only when its check passes. Any other current
            // card is cast to Configurable, so each card must be one of the two.
            if (currentComponent instanceof DataValidator) {
                if (((DataValidator) currentComponent).validateData()) {
                    goNext();
                }
            } else {
                Configurable c = (Configurable) currentComponent;
                if (doJRunSetup()) {
                    c.configure();
                }
            }
        }
    }

	/**
	 * Builds the install-directory card; installDirInput is the field InstallDirPanel reads on
	 * Next.
	 */
	public Panel getInstallDirPanel()
	{
        Panel mainPanel;
        MultiLineLabel label1 = new MultiLineLabel(
            "The JRun root directory is the directory containing the jsm-xxxx directories.\n"+
            "An example would be: c:\\program files\\example vendor\\jrun\\2.2. Directories\n"+
            "such as 'jsm-default' would be in this directory.", false);

        Container p1 = new Panel();
        Button browse;

        p1.add(installDirInput = new TextField(35));
        p1.add(browse=new Button("Browse"));
        browse.setFont(new Font("Times",Font.BOLD,12));
		Box b1 = new Box(p1,"JRun root directory");

        browse.addActionListener(new BrowseListener(browse,installDirInput));

        mainPanel = new InstallDirPanel(this);

        mainPanel.setLayout(new GridLayout(2,1));
        mainPanel.add(label1);
		Container p2 = new Panel();
		p2.add(b1);
        mainPanel.add(p2);
		// Prefilled with the constructor's directory guess when one was given.
		if(this.installDirectory!=null && installDirInput!=null)
			installDirInput.setText(this.installDirectory);
        return mainPanel;
	}

    public JsmJsePanel getJsmJsePanel(){return jsmjsePanel;}

    /**
     * A 2.1.x source is migrated into jsm-default/services/jse under the new install (C:\jrun
     * gives C:\jrun\jsm-default\services\jse), while a 2.2.x source goes into the install root.
     * With neither flag set or no old directory, nothing happens, and true is returned in every
     * case.
     */
    public boolean doDefaultMigrate()
    {
        if(is21xMigrate && s_oldDir!=null)
        {
            // migrate the instance directory props
            // setup is done for the default props
            String newDir = this.installDirectory+File.separator+"jsm-default"+
                File.separator+"services"+File.separator+"jse";

            RecurseLister.migrateDefaultProps(s_oldDir,newDir);
        }
        else if(is22xMigrate && s_oldDir!=null)
        {
            RecurseLister.migrateDefaultProps(s_oldDir,this.installDirectory);
        }
        return true;
    }

    /**
     * Servlet-only mapping starts selected; doJRunSetup adds the "/" rule only when MAP_ALL is
     * chosen.
     */
    private Panel getMapRequestPanel()
    {
        Panel mainPanel;

        mappingScheme=new CheckboxGroup();
		Checkbox allRequests = new Checkbox(this.MAP_ALL,mappingScheme,false);
		Checkbox servletOnlyRequests = new Checkbox(this.MAP_SERVLET,mappingScheme,true);

        Container p1 = new Panel(new GridLayout(2,1));
        p1.add(allRequests);
        p1.add(servletOnlyRequests);

        Box b1 = new Box(p1,"Request Mapping Scheme");

        MultiLineLabel label1 = new MultiLineLabel(
            "The following specifies how requests are to be handled between\n"+
            "the external web server and JRun. Selecting the first bullet will\n"+
            "force the external web server to send ALL web requests to JRun. The\n"+
            "second bullet allows the external web server to pass only servlet\n"+
            "requests to JRun. Selecting the second bullet is recommended", false);

        mainPanel=new MapRequestPanel(this);
        mainPanel.setLayout(new GridLayout(2,1));
        mainPanel.add(label1);
		Container p2 = new Panel();
		p2.add(b1);
        mainPanel.add(p2);
		return mainPanel;
    }

	/**
	 *Marks this as a connector-only install, which skips the JRun property setup.
	 */
	protected void setConnectorOnly(boolean isConnectorInstall)
	{
		connectorOnly=isConnectorInstall;
	}

	/**
	 * Start card: two images on a TrueValidatorPanel, so Next from here always passes.
	 */
	public Panel getInstructionsPanel()
	{
        Panel mainPanel;

        mainPanel=new TrueValidatorPanel(this);
        mainPanel.setLayout(new FlowLayout());
        mainPanel.add(new IconCanvas(AWTUtils.getImage(getClass(),"logo.gif")));
        mainPanel.add(new IconCanvas(AWTUtils.getImage(getClass(),"text.gif")));

		return mainPanel;
	}

	/**
	 * Looks up an existing JSM license under installDirectory and shows its key; with none found,
	 * the field keeps its text. LicensePanel calls this each time it is shown, so installDirectory
	 * is already set by then.
	 */
	public void setLicenseText()
	{
		licenseInfo = ConnectorInstaller.getJSMLicense(installDirectory);
		if(licenseInfo!=null)
		{
			licenseKeyInput.setText(licenseInfo.getKey());
		}
	}

	public Panel getConnectorSelections()
	{
        Panel mainPanel;
		Container p1 = new Panel();
		p1.setLayout(new ColumnLayout());
		serverTypes = new CheckboxGroup();
		String sep = File.separator;

		// IIS and WebSite Pro are offered only when the file separator is not "/"; the Netscape
		// and Apache choices are always present. No choice starts selected, so ConnectorSelections
		// can refuse Next.
		if(!sep.equals("/"))
		{
			p1.add(new Checkbox(IIS,serverTypes,false));
			p1.add(new Checkbox(WEBSITE,serverTypes,false));
		}

		p1.add(new Checkbox(NSAPI,serverTypes,false));
		p1.add(new Checkbox(APACHE,serverTypes,false));

        Box b1 = new Box(p1,"Select a connector to install");

        MultiLineLabel label1 = new MultiLineLabel(
            "A JRun connector is a component that enables an external web server to\n"+
            "connect to JRun. This component must be configured for the selected\n"+
            "web server in order to make it 'servlet' capable. You must choose the\n"+
            "web server for which you want to install a connector for. The selected\n"+
            "web server must be currently installed on your system.", false);

        mainPanel=new ConnectorSelections(this);
        mainPanel.setLayout(new GridLayout(2,1));
        mainPanel.add(label1);
		Container p2 = new Panel();
		p2.add(b1);
        mainPanel.add(p2);

		return mainPanel;

	}

    /**
     * Adds the pages in the order Next and Back walk through them, from the start page to the
     * JsmJse panel.
     */
    public void setupCards(Panel parent)
    {
        parent.add(START_PANEL,getInstructionsPanel());
        parent.add(INSTALL_DIR_PANEL,getInstallDirPanel());
        parent.add(MIGRATION_OPTION_PANEL,getMigrationOptionPanel());
        parent.add(LICENSE_KEY_PANEL,getLicenseKeyPanel());
        parent.add(REMOTE_ADMIN_PANEL,getRemoteAdminPanel());
        parent.add(WEB_SERVER_PANEL,getWebServerOptionPanel());
        parent.add(MAP_REQUEST_PANEL,getMapRequestPanel());
        parent.add(SERVER_CHOOOSE_PANEL, getConnectorSelections());
		parent.add(JSM_JSE_PANEL,getJsmJsePanel());
    }

    public String getInstallDirectory()
    {
        return installDirectory;
    }

	/**
	 * The external server starts selected; choosing the internal server makes
	 * WebServiceOptionPanel finish the setup on that card.
	 */
	private Panel getWebServerOptionPanel()
	{
        Panel mainPanel;
		serverOption = new CheckboxGroup();

		Checkbox jwsOption = new Checkbox(this.JWS_OPTION,serverOption,false);
		Checkbox ewsOption = new Checkbox(this.EWS_OPTION,serverOption,true);

		Container p1 = new Panel(new GridLayout(2,1));
		p1.add(jwsOption);
		p1.add(ewsOption);
		Box b1 = new Box(p1,"Default Web Server Selection");
        MultiLineLabel label1 = new MultiLineLabel(
            "JRun is shipped with an internal web server. If you intend to use\n"+
            "JRun's internal web server as the primary web server, then select\n"+
            "the first bullet. If you are installing JRun to be used for an external\n"+
            "web server then select the second bullet.\n", false);

		mainPanel = new WebServiceOptionPanel(this);
		mainPanel.setLayout(new GridLayout(2,1));
		mainPanel.add(label1);
		Container p2 = new Panel();
		p2.add(b1);
		mainPanel.add(p2);
		return mainPanel;
	}

    /**
     * The key field may stay empty; LicensePanel treats an empty field as a non-pro install.
     */
    private Panel getLicenseKeyPanel()
    {
        licenseKeyInput = new TextField(35);
        Box p2 = new Box(licenseKeyInput, "Enter Your JSM License Key");

        Panel mainPanel;

        Container licKeyBox = new Panel();
        licKeyBox.add(p2);

        MultiLineLabel label1 = new MultiLineLabel(
            "The license key is a case sensitive String required to enable the use of \n"+
            "purchased versions of JRun. The user recieves this license key in an\n"+
            "email following a purchase order for the JRun product. Just hit next \n"+
            "if you have not purchased JRunPro.", false);

        mainPanel=new LicensePanel(this);
        mainPanel.setLayout(new GridLayout(2,1));
        mainPanel.add(label1);
        mainPanel.add(licKeyBox);

        return mainPanel;
    }

	/**
	 * Registers the three navigation buttons with the listener handed to the wizard's message
	 * boxes.
	 */
	class SetupActivateListener extends ActivateListener
	{
		public SetupActivateListener()
		{
			addComponent(getBackButton());
			addComponent(getNextButton());
			addComponent(getCancelButton());
		}
	}

    // a panel that returns true always
    static class TrueValidatorPanel extends Panel implements DataValidator {
        public boolean validateData()
        {
            return true;
        }
        TrueValidatorPanel(JRunSetupGUI owner_) {
            owner=owner_;
        }
        final JRunSetupGUI owner;
    }

    /**
     * Serves both the Browse button and the directory dialog's Select button. Browse opens a new
     * dialog with this object as its button listener, and Select copies the chosen directory into
     * the field. The navigation buttons and Browse go into a fresh ActivateListener given to the
     * dialog.
     */
    class BrowseListener implements ActionListener
    {
        DirectoryDialog dd=null;
        Button browse;
        TextField dirField;
        public BrowseListener(Button browse_,TextField dirField_){
            browse=browse_;
            dirField=dirField_;
        }
        public void actionPerformed(ActionEvent ae){
            String cmd = ae.getActionCommand();
            if(cmd.equals("Select")){
                // Select arriving before any dialog was opened changes nothing.
                if(dd!=null){
                    dirField.setText(dd.getSelectedDirectory());
                }
            }
            else if(cmd.equals("Browse")){
				ActivateListener al = new ActivateListener();
				al.addComponent(back);
				al.addComponent(next);
				al.addComponent(cancel);
				al.addComponent(browse);
                try{
                    dd = com.velberen.awt.DirectoryDialog.getDirectoryDialog("JRun Root Directory",
					al);
                    dd.addButtonListener(this);
                    dd.show();
                }catch(Exception e)
                {
					// A failure opening the dialog is only printed, and the field keeps its text.
					System.out.println(e);
				}
            }
        }
    }

}
