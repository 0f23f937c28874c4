/*
 * Command-line step that writes java.exe, java.classpath and java.path into a JSM's
 * properties/default_jsm.properties. Flags are read as name-value pairs, jsm defaults to
 * "jsm-default", and nothing is written unless both -java and -classpath are given.
 */
package com.velberen.jrun.install;

import com.velberen.util.OrderedProperties;

import java.io.File;

public class SetVMProps
{

	public static void main(String args[])
	{
		if (args.length < 2)
			throw new Error("Internal error: SetVMProps: called with wrong number of arguments: " + 
				args.length );
		
		String jrundir=null;
		String jsm="jsm-default";
		String java=null;
		String classpath=null;
		
		// Each recognised flag consumes the next argument, and unrecognised arguments are skipped.
		for (int i = 0; i < args.length; i++){
			if(args[i].equals("-java")){
				java = args[++i];
			} else if(args[i].equals("-classpath")){
				classpath = args[++i];
			} else if(args[i].equals("-jrundir")){
				jrundir = args[++i];
			} else if(args[i].equals("-jsm")){
				jsm = args[++i];
			}
		}
		
		if(java != null && classpath!= null)
			setVMProps(java,classpath,jrundir,jsm);
	} 
	
	/**
	 * Set default property values for a java VM.
	 * 
	 */
	private static void setVMProps(String java, String classpath, String jrundir,String jsm)
	{
		try{
		
		
		// Example: -jrundir /opt/x with the default jsm gives
		// /opt/x/jsm-default/properties/default_jsm.properties.
		File jsmdir = 
			new File(jrundir + File.separator + jsm );
		if(jsmdir.exists() == false)
		{
			// Error is not an Exception, so the catch below does not stop this from leaving main.
			throw new Error("Internal error: SetVMProps: " +
				jsmdir.getPath() + " doesn't exist" );
		}
		File propsFile = new File( jsmdir, "properties"+ File.separator + "default_jsm.properties" );
		
		OrderedProperties props = ConnectorInstaller.loadProperties(propsFile);
		if (propsFile == null)
			return;
			
	 	props.put("java.exe", java);
		props.put("java.classpath", classpath);
		
		// java.path is always set to examples/jni/NativeHelloWorld under jrundir.
		props.put("java.path", 
			jrundir + File.separator + "examples" + File.separator +
			"jni" + File.separator + "NativeHelloWorld");

		ConnectorInstaller.saveProperties(propsFile, props, null);
	}catch(Exception e){
		System.out.println(e);
		e.printStackTrace();
	}
	}
}
