package com.velberen.jrun.plugins.ssi;

import com.velberen.jrun.plugins.ssi.taglets.DynamicTaglet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletException;

/*
 * class: SSIHandlerPro
 * desc: SSI Handler which also loads user taglets
 *
 * 		 makes the following extensions of the parent SSIHandler
 *			1) loads "properties/taglet.properties" for dynamic tagable-lets of the tag=value format
 *			2) loads "properties/codetaglet.properties" for code-based SSITaglets whose value starts with "ssi"
 */
public class SSIHandlerPro extends SSIHandler
{
   /*
   method: loadDynamicTaglets
   desc: loads each tag=value entry of the file as a DynamicTaglet into the user taglets
   
   */
   private void loadDynamicTaglets(String dynamicTagFileName)
   {
      // create properties mapping service
      Properties dynaTags = new Properties();
      // A missing file is ignored and leaves no dynamic taglets. Other errors are printed and stop
      // the loop, keeping the entries already added.
      FileInputStream dynaProps = null;
      try {
         // load properties 
         dynaProps = new FileInputStream(new File(dynamicTagFileName));
         // Each key becomes a DynamicTaglet with its value. Properties keeps one value per key, so
         // a repeated key keeps the last one read.
         dynaTags.load(dynaProps);

         // close input file
         try { dynaProps.close(); } catch (IOException ioe) {}

         // get dynamic tag keys
         Enumeration keysEnum = dynaTags.propertyNames();

         // iterate through dynamic tag keys
         while (keysEnum.hasMoreElements()) 
         {
            // get key for uniqueness
            String name = (String) keysEnum.nextElement();

            // create a new dynamic tagable object
            DynamicTaglet ssi = new DynamicTaglet(name, (String)dynaTags.getProperty(name));

            // register dynamic tagable with system
            userTaglets.addElement(ssi);
         }
      } catch (FileNotFoundException fnfe) {
         // ignore not being able to find the file
      } catch (Exception e) {
         System.err.println("SSIHandler exception loading Dynamic Taglets: " + e.getMessage());
      } 
   }


   public SSIHandlerPro(Servlet host) throws ServletException
   {
      // Sets up the servlet and the internal taglets before any user taglets are loaded.
      super(host);

      // get the jrun rootdir
      String rootDir = (String)host.getServletConfig().getServletContext().getAttribute("jrun.rootdir");

      // get taglet.properties file
  		String tagletFile = rootDir + "/properties/taglet.properties";

      // get codetaglet.properties file
  		String codeTagletFile = rootDir + "/properties/codetaglet.properties";

      // Must exist before the two loads, which add to it. Dynamic taglets are added before code
      // taglets.
      userTaglets = new Vector ( );

      // load dynamic taglets
      loadDynamicTaglets(tagletFile);

      // load code taglets
      loadCodeTaglets(codeTagletFile);
   } 


   /**
    * Each key is a class name with a no-argument constructor. Only entries whose value starts with
    * "ssi", in any case, are instantiated.
    */
   private void loadCodeTaglets(String codeTagletFileName)
   {
      // create code taglet properties service
      Properties codeTags = new Properties();
      FileInputStream codeProps = null;
      try {
         // load code taglets properties
         codeProps = new FileInputStream(new File(codeTagletFileName));
         codeTags.load(codeProps);

         // close input file
         try { codeProps.close(); } catch (IOException ioe) {}

         // get code tag keys
         Enumeration keysEnum = codeTags.propertyNames();

         // iterate through code tag keys
         while (keysEnum.hasMoreElements()) 
         {
            // get key for uniqueness
            String name = (String) keysEnum.nextElement();

            // only SSI taglets are loaded here
            if (((String)codeTags.getProperty(name)).toLowerCase().startsWith("ssi"))
            {
               // instantiate the taglet class named by the key
               try {
                  // A class that is not an SSITaglet or cannot be instantiated throws to the outer
                  // catch, skipping all later entries. A ClassNotFoundException skips only its own
                  // entry.
                  SSITaglet ssi = (SSITaglet) Class.forName(name).newInstance();

                  // register code taglet with system
                  userTaglets.addElement(ssi);

               } catch (ClassNotFoundException cnfe) {
                  System.err.println("Error loading SSITaglet: " + cnfe.getMessage());
               }
            } else {
               // other taglet kinds (e.g. JSP taglets) are not used by SSI
            }
         }
      } catch (FileNotFoundException fnfe) {
         // ignore not being able to find the file
      } catch (Exception e) {
         System.err.println("SSIHandler exception loading codetaglet: " + e.getMessage());
      } 
   }
}
