/*
 * Static helpers that find properties files in directory trees and copy or merge them. list()
 * gives the top-level children, walk() and walkDefault() recurse from each child to collect plain
 * or "default_" files, and the copy and migrate methods act on those lists. copyProps creates each
 * live file from its default_ template, copyTemplateDefaultProps copies templates into
 * lib/template, and migrateDefaultProps merges an old tree's values into a new tree's defaults and
 * writes a report. main runs a migration for two arguments and copyProps otherwise.
 */
package com.velberen.jrun.install;

import com.velberen.util.OrderedProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

public class RecurseLister {
	/**
	 * Builds each child's File by joining listIt and the child name; listIt must be an existing
	 * directory, since File.list returns null otherwise.
	 */
	public static File[] list(String listIt){
		File listItFile = new File( listIt );
		String[] files = listItFile.list();
		Vector results = new Vector();
		
		for(int i=0; i<files.length; i++){
			
			results.addElement( 
				new File( listIt + File.separator + files[i] ) );
		}
			
		File[] children = new File[results.size()];
		results.copyInto(children);
		return children;
	}
	/**
	 * Two arguments are the old root and the new root; any other count copies defaults under
	 * argv[0].
	 */
	public static void main(String[] argv){
		if(argv.length == 2)
	    {
	      migrateDefaultProps( argv[0], argv[1] );
	    }
	    else
	    {
	      copyProps(argv[0]);
	    }
	}
	/**
	 * Example: srcDir /s and /s/jsm-default/properties/default_jsm.properties copy to
	 * /s/../lib/template/jsm-default/properties/default_jsm.properties. Target directories are not
	 * created, so a missing one fails that file only, with a warning, and the loop goes on.
	 */
	public static void copyTemplateDefaultProps(String srcDir){
		Vector files = getDefaultProperties(srcDir);
		for(int i=0; i<files.size(); i++){
			File r = (File) files.elementAt(i);
			String rs = r.getAbsolutePath();
			String sd = new File(srcDir).getAbsolutePath();
			
			File to = new File(sd + File.separator + ".." + File.separator + "lib"
								+ File.separator + "template" + File.separator +
								rs.substring(sd.length()));
								
			try{
				  FileReader in = new FileReader(r);
				  FileWriter out = new FileWriter(to);
				  int c;
				  
				  while( (c = in.read() ) != -1)
				  {
				    out.write(c);
				  }
				  in.close();
				  out.close();
			}catch(java.io.IOException e){
				System.err.println(
					"Warning: could not copy default file from: "
					+ r.getAbsolutePath());
				System.err.println(
					"To: " + to.getAbsolutePath() );
			}
		}
	}
	/**
	 * Top-level children that no longer exist are reported and skipped; each remaining child is
	 * searched recursively for default_*.properties.
	 */
	public static Vector getDefaultProperties(String listIt){
		File[] dirs = list(listIt);
		Vector results = new Vector();
		for(int i=0; i<dirs.length; i++){
			if( dirs[i].exists() == false ){
				System.err.println( "not accessible: " + dirs[i]);
			} else {
				walkDefault(dirs[i],results);
			}
		}
		return results;
	}
	/**
	 * Collects every entry whose name ends in ".properties", except those whose parent path ends
	 * in one of the three names, then descends into it if it is a directory.
	 */
	public static void walk(File file, Vector results){
		if( file.getName().endsWith(".properties") 
			&& file.exists() 
			&& !file.getParent().endsWith("jsm.properties")
			&& !file.getParent().endsWith("jrun.properties")
			&& !file.getParent().endsWith("paths.properties"))
		{
			results.addElement(file);
		}
		
		if( file.isDirectory() ){
			String[] children = file.list();
			for(int i=0; i<children.length; i++)
				walk( new File( file, children[i] ) , results);
		}
	}
	
	public static Vector getProperties(String listIt){
		File[] dirs = list(listIt);
		Vector results = new Vector();
		for(int i=0; i<dirs.length; i++){
			if( dirs[i].exists() == false ){
				System.err.println( "not accessible: " + dirs[i]);
			} else {
				walk(dirs[i],results);
			}
		}
		return results;
	}
	
	/**
	 * Overwrites each template's sibling without the eight-character "default_" prefix:
	 * default_jsm.properties becomes jsm.properties in the same directory, copied character by
	 * character.
	 */
	public static void copyProps(String listIt){
		Vector files = getDefaultProperties(listIt);
		for(int i=0; i<files.size(); i++){
		  File r = (File) files.elementAt(i);	
		  
		  File to = new File(r.getParent() + File.separator + 
		                     r.getName().substring("default_".length()) );
		  try{
		  	  FileReader in = new FileReader(r);
		  	  FileWriter out = new FileWriter(to);
		  	  int c;
		  	  
		  	  while( (c = in.read() ) != -1)
			    out.write(c);
			  in.close();
			  out.close();
		  }catch(java.io.IOException e){
		  	System.err.println(
              "Warning: could not copy default file from: "
                + r.getAbsolutePath());
            System.err.println(
              "To: " + to.getAbsolutePath() );
		  }
		  
		}
	}
	
	/**
	 * For each default file under newRoot, values from the matching non-default file under oldRoot
	 * override its values, and the default file is rewritten. A report is written to
	 * newRoot/migration.result. If that report cannot be opened, nothing is migrated.
	 */
	public static void migrateDefaultProps(String oldRoot, String newRoot)
	{
	    Vector files = getDefaultProperties(newRoot);
	    PrintWriter reportWriter=null;
	    
	    try
	    {
	      reportWriter = new PrintWriter(
	                        new FileOutputStream( newRoot +
	                                              File.separator +
	                                              "migration.result" ) );
	                                              
	    }catch(Exception e)
	    {
	    	return;
	    }
	    
	    // Writes the header naming the files excluded below, which must be migrated by hand.
	    if(reportWriter != null)
	    {
	      reportWriter.println("Migration Result");
	      reportWriter.println();
	      reportWriter.println("IMPORTANT: It is safer not to automatically migrate");
	      reportWriter.println();
	      reportWriter.println("JRUN_ROOT/jsm-default/properties/jsm.properties,");
      	  reportWriter.println("JRUN_ROOT/jsm-default/services/jse/properties/jrun.properties,");
      	  reportWriter.println("JRUN_ROOT/jsm-default/services/jws/properties/paths.properties,");
          reportWriter.println("JRUN_ROOT/jsm-default/services/jse/properties/multihome.properties,");
          reportWriter.println("JRUN_ROOT/jsm-default/services/jse/properties/pathtrans.properties,");
          reportWriter.println("JRUN_ROOT/jsm-default/services/jse/properties/session.properties,");
      	  reportWriter.println();
      	  reportWriter.println("from the previous JRun installation to JRun 2.3. Users are advised");
      	  reportWriter.println("to use JRun Admin Panel to manually migrate the property values in");
    	  reportWriter.println("the above files to the corresponding property files in the JRun 2.3");
      	  reportWriter.println("directory. Note that absolute path to JRun root directory is used");
          reportWriter.println("in JRun 2.3, as opposed to relative path in JRun 2.2.1 or before.");
      	  reportWriter.println();
          reportWriter.println();
          reportWriter.println();
	    }
	    
	    for(int i=0; i<files.size(); i++){
		  File r = (File) files.elementAt(i);	
		  
		  String d = r.getAbsolutePath();
		      
		  // For newRoot /new, /new/jsm-default/properties/default_jsm.properties maps to
		  // oldRoot/jsm-default/properties/jsm.properties.
		  File to = new File( oldRoot +
		                           File.separator +
		                           r.getParent().substring(newRoot.length()) +
		                           File.separator +
		                           r.getName().substring("default_".length()) );
		  
		  // prop stays empty when the old file is missing, excluded or unreadable; the default
		  // file is then still loaded and rewritten with no values changed.
		  OrderedProperties defaultProps = new OrderedProperties();
		  OrderedProperties prop = new OrderedProperties();
		  
		  // These names match the report header and license.properties, so their old values are
		  // never carried over.
		  if( to.exists() && 
              !to.getName().endsWith("jsm.properties")&&
              !to.getName().endsWith("jrun.properties")&&
              !to.getName().endsWith("paths.properties")&&
              !to.getName().endsWith("multihome.properties")&&
              !to.getName().endsWith("pathtrans.properties")&&
              !to.getName().endsWith("session.properties")&&
              !to.getName().endsWith("license.properties") )
		  {
		  	  try
		  	  {
                // A load failure is ignored and leaves prop empty.
                prop = ConnectorInstaller.loadProperties(to.getAbsolutePath());
			  }
              catch(Exception e)
              {
              }
              if(reportWriter != null)
	          {
                reportWriter.println("Source Property File:");
                reportWriter.println();
                reportWriter.println("    " + to.getAbsolutePath());
                reportWriter.println();
                reportWriter.println("Destination Property File:");
                reportWriter.println();
                reportWriter.println("    " + r.getAbsolutePath());
                reportWriter.println();
                reportWriter.println("Property Value Transferred:");
                reportWriter.println();
              }
		  }
		  
		  try{
			  defaultProps = ConnectorInstaller.loadJRunProperties(d);
			  Enumeration e = prop.keys();
			  while(e.hasMoreElements())
			  {
			  	Object key = e.nextElement();
			  	Object value = prop.get(key);
			  	
			  	// Reports only keys that are new or changed: old port=8000 against default
			  	// port=8081 prints "port=8000 overrides port=8081", and a key absent from the
			  	// defaults prints "=null".
			  	if(reportWriter != null )
	            {
			  		if(defaultProps.get(key) == null ||
			  			!((String) defaultProps.get(key)).equals((String) value))
			  		{
			  			reportWriter.println(key + "=" + value );
			  			reportWriter.println("overrides");
			  			reportWriter.println(key + "=" + defaultProps.get(key));
			  			reportWriter.println();	
			  		}

	            }
	
	
				// Every old key is copied, whether reported or not.
				defaultProps.put(key,value);
			  }
			  
			  // The new default file is rewritten in place with the merged values.
			  defaultProps.save( new FileOutputStream(r), "" );
			  
		  }catch(java.io.IOException e){
		  	System.err.println(
			  "Warning: could not merge file from: "
		      + to.getAbsolutePath());
              System.err.println(
                "To: " + r.getAbsolutePath() );
		  }
		  
		  if(reportWriter != null)
	      {
	            reportWriter.println();
	      }
		  
		}
		
		// Reached only after the report opened, so reportWriter is not null here.
		try{
			reportWriter.flush();
			reportWriter.close();
		} catch(Exception e){
			
		}
	}
	
	/**
	 * Example: listIt /new and to /old map /new/a/b.properties to /old/a/b.properties. That file's
	 * existing values win over listIt's, and the merged result replaces it; a missing target just
	 * receives listIt's values.
	 */
	public static void migrateProps(String listIt, String to){	
	
		Vector files = getProperties(listIt);
		for(int i=0; i<files.size(); i++){
		  File r = (File) files.elementAt(i);	
		  
		  String d = r.getAbsolutePath();
		  		  
		  File toFile = new File(to +  d.substring(listIt.length(), d.length()) );
		  
		  OrderedProperties prop = new OrderedProperties();
		  
		  if( toFile.exists() )
		  {
		  	  try{
                prop = ConnectorInstaller.loadProperties(toFile.getAbsolutePath());
			  }
              catch(Exception e)
              {
              	
              }
		  }

		  try{
			  OrderedProperties defaultProps = ConnectorInstaller.loadProperties(d);
			  
			  // existing values are loaded on top of the new ones
			  ByteArrayOutputStream os = new ByteArrayOutputStream();
			  BufferedOutputStream bos = new BufferedOutputStream(os);
			  // Saving prop and loading the bytes into defaultProps replaces shared keys and keeps
			  // keys only defaultProps has.
			  prop.save( bos, "" );
			  bos.flush();
			  
			  BufferedInputStream is = new BufferedInputStream(
				new ByteArrayInputStream( os.toByteArray() ) );
			  
			  defaultProps.load(is);
			  FileOutputStream fos = new FileOutputStream(toFile);
			  defaultProps.save( fos , "" );

			  
		  }catch(java.io.IOException e){
		  	System.err.println(
              "Warning: could not merge file from: "
                + r.getAbsolutePath());
            System.err.println(
              "To: " + toFile.getAbsolutePath() );
		  }
		  
		}
	}
	
	/**
	 * Collects files named default_*.properties at any depth, then recurses into directories.
	 */
	public static void walkDefault(File file, Vector results){
		if( file.getName().startsWith("default_") && 
			file.getName().endsWith(".properties") && 
			file.exists() ){
			results.addElement(file);
		}
		
		if( file.isDirectory() ){
			String[] children = file.list();
			for(int i=0; i<children.length; i++)
				walkDefault( new File( file, children[i] ), results );
		}
	}
}
