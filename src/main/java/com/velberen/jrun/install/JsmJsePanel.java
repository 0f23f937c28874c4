/*
 * Collects the proxy host and port and a choice of JSM directory for an installer panel, and on
 * validation writes the entered port into that JSM's endpoint.properties. The text fields start
 * from ApacheConnectorInstaller.DEFAULTS. The JSM list stays empty until show() runs: show() reads
 * the install directory from the parent GUI into jrundir and fills the list from "jsm-"
 * subdirectories, so show() must run before getJSM() or validateData() can succeed. listJSEs and
 * the two inner classes fill a separate choice with the JSE service directories of a named JSM.
 */
package com.velberen.jrun.install;

import com.velberen.awt.Box;
import com.velberen.awt.CenteredColumnLayout;
import com.velberen.awt.MultiLineLabel;
import com.velberen.jrun.install.apache.ApacheConnectorInstaller;
import com.velberen.util.OrderedProperties;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FilenameFilter;

public class JsmJsePanel extends Panel implements DataValidator {

	Choice jsmChoice;
	TextField tHost;
	TextField tPort;
	/**
	 * Install directory; null until show() copies it from the parent GUI, and every path built
	 * here starts from it.
	 */
	String jrundir;
	JRunSetupGUI parentSetupGUI;
	
	public Insets getInsets(){
		return new Insets(10,10,10,10);
	}
	
	/**
	 * Returns true only when JSE, JSM, host and port are all non-empty; getJSE() is fixed, so in
	 * practice JSM, host and port decide it, and an empty JSM list gives a null JSM and false.
	 */
	public boolean validateData(){
		String jse  = getJSE();
		String jsm  = getJSM();
		String host = getHost();
		String port = getPort();
		
		// Make sure none of the required fields are empty 
		boolean isValid = ( jse !=null  && (!jse.equals("")) &&
							jsm !=null  && (!jsm.equals("")) &&
						    host!=null  && (!host.equals("")) &&
						    port!=null  && (!port.equals("")) );
						    
		// Example: jrundir /opt/x and JSM "default" give
		// /opt/x/jsm-default/properties/services/jcp/endpoint.properties, whose endpoint.main.port
		// becomes the entered port.
		if(isValid == true)
		{
			// Update the endpoint.properties with the proxy port
			String endPointFile = jrundir + File.separator + "jsm-" + jsm +	
						 File.separator + "properties" + File.separator +
						 "services" + File.separator +
						 "jcp" + File.separator + "endpoint.properties";
			OrderedProperties prop;
			try{
				prop = ConnectorInstaller.loadProperties(endPointFile);
				prop.put("endpoint.main.port",port);
				ConnectorInstaller.saveProperties(endPointFile,prop,"");
			} catch (Exception e){
				System.err.println("Cannot find file " + endPointFile);
			}
		}
		
		return isValid;
	}
	public String getJSE(){
		return "jse";
	}
	
	/**
	 * Builds the widgets and the four-row layout only; jsmChoice stays empty here because jrundir
	 * is not known until show().
	 */
	public JsmJsePanel(JRunSetupGUI parent){
		this.parentSetupGUI = parent;
		// Build the parameter list
		tHost = new TextField();
		tHost.setText( ApacheConnectorInstaller.DEFAULTS.getProperty( "proxyhost" ) );
		Box hostBox = new Box( tHost, "Proxy Host" );
		
		tPort = new TextField();
		tPort.setText( ApacheConnectorInstaller.DEFAULTS.getProperty( "proxyport" ) );
		Box portBox = new Box( tPort, "Proxy Port" );
		
		Panel proxyHostPortPanel = new Panel( new GridLayout(1,2) );
		proxyHostPortPanel.add( hostBox );
		proxyHostPortPanel.add( portBox );
		Panel proxyPanel = new Panel( new BorderLayout() );
		proxyPanel.add( "North", proxyHostPortPanel );
		
		String proxyLabelText = 
				"The proxy host and proxy port specify the host and port of which the\n" +
				"JRun Proxy server will use to listen for requests from the connector.\n" +
				"The predifined host is the IP of the local host. You must enter a new port\n" +
				"if the predefined port is already being used by another process.";
		
		
		jsmChoice = new Choice();
		
		Panel jsmBoxPanel = new Panel();
		Panel jsmChoicePanel = new Panel();
		jsmChoicePanel.setLayout( new CenteredColumnLayout() );
		jsmChoicePanel.add( jsmChoice );
		
		Box jsmBox = new Box( jsmChoicePanel, "Select JRun Service Manager" );
		
		jsmBoxPanel.add( jsmBox );
		
		Panel jsmPanel = new Panel( new BorderLayout() );
		jsmPanel.add( jsmBoxPanel, "North" );
		
		String jsepropText = 
			"The following allows you to specify the specific jsm/jse instance containing\n" +
			"the JRun Proxy  ";
		
      //setup the layout
		setLayout(
			new GridLayout(4,1) 
		);
		
		// GridLayout(4,1) fills rows in add order: proxy text, host/port boxes, JSM text, JSM
		// choice.
		add(new MultiLineLabel(proxyLabelText,false));
		add(proxyPanel);
		
		add( new MultiLineLabel(jsepropText,false) );
		add( jsmPanel );
	}
	public String getHost(){
		return tHost.getText();
	}
	
	/**
	 * Lists jrundir/jsm-<jsmName>/services and keeps entries with properties/rules.properties; the
	 * choice is cleared first so repeated calls don't stack items, and a missing services
	 * directory leaves it empty.
	 */
	public void listJSEs( Choice jseChoice, String jsmName )
	{
		File dir = new File( jrundir + File.separator + 
							   "jsm-" + jsmName + File.separator +
							   "services" );
		
		jseChoice.removeAll();
		
		if( dir.exists() ){
			String[] jseList = dir.list( new JSEDirFilter() );
			for(int i=0; i < jseList.length; i++)
			{
				jseChoice.addItem( jseList[i] );
			}
		}
	}
	
	/**
	 * Re-reads the install directory and rebuilds the list on every show, so a directory changed
	 * on an earlier panel is picked up.
	 */
	public void show(){
		this.jrundir = parentSetupGUI.getInstallDirectory();
		initializeJSMChoice();
		// Choice.select(String) does nothing when the item is absent, so without a jsm-default
		// directory the first item chosen in initializeJSMChoice stays selected.
		jsmChoice.select("default");
		super.show();
	}
		
	private void initializeJSEChoice(){
		
	}
	
	/**
	 * Refills jsmChoice from jrundir's subdirectories whose names start with "jsm-", skipping any
	 * ending in "-admin" in any case.
	 */
	private void initializeJSMChoice(){
		jsmChoice.removeAll();
		File dir = new File( jrundir );
		
		class JSMDirFilter implements FilenameFilter
		{
			public boolean accept( File dir, String name){
				
				if( name.indexOf("jsm-") != 0 ) return false;
				if( name.toLowerCase().endsWith("-admin") ) return false;
				File f = new File(dir.getPath() + File.separator + name);
				if( f.isDirectory() ) return true;
				return false;
			}
		}
		
		FilenameFilter filter = new JSMDirFilter();
		
		// File.list returns null when jrundir is not a readable directory, hence the null check
		// below.
		String[] jsmList = dir.list( filter );
		
		if( jsmList != null){
			for(int i=0; i < jsmList.length; i++)
			{
				// Drops the four-character "jsm-" prefix: "jsm-default" is shown as "default",
				// which getJSM returns and validateData puts back as "jsm-default".
				jsmChoice.add( jsmList[i].substring(4,jsmList[i].length()) );
			}
		}
		// an install directory without JSM directories leaves the choice empty, with nothing to select
		if( jsmChoice.getItemCount() > 0 )
			jsmChoice.select(0);
	}
		
	
	
	/**
	 * Choice.getSelectedItem returns null when the list is empty.
	 */
	public String getJSM(){
		return jsmChoice.getSelectedItem();
	}
	
	public String getPort(){
		return tPort.getText();
	}
	
	/**
	 * When the JSM selection changes, refills the JSE choice given at construction with the
	 * services of the newly selected JSM.
	 */
	class JSMChoiceListener implements ItemListener
	{
		Choice choice;
		public JSMChoiceListener( Choice jseChoice ){
			choice = jseChoice;
		}
		public void itemStateChanged(ItemEvent e)
		{
			// Add all JSEs
			listJSEs(choice, jsmChoice.getSelectedItem());
			
		}
	
	}
	/**
	 * Accepts a service entry only if <dir>/<name>/properties/rules.properties exists.
	 */
	class JSEDirFilter implements FilenameFilter{
		public boolean accept( File dir, String name){
			String fs = File.separator;
			String rulesPath = fs + name + fs + "properties" + fs + "rules.properties";
			return new File(dir.getPath() + rulesPath ).exists();
		}
	}
	

}
