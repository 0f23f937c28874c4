package com.velberen.jrun.install.nes;

import com.velberen.util.OrderedProperties;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Edits obj.conf as a list of lines. The stored line numbers are indices into m_data, so every
 * insert or remove shifts the indices of later lines.
 */
public class NativeObjConfFileEditor {

	private String m_objLocation;
	private Vector m_data; // content of obj.conf file
	// jrun Nametrans entries of the default object, keyed by their "from" value
   private Hashtable nametrans = null;

   // the Init line with fn=jruninit
   private ObjLineProperties jrunInit = null;

   // the Init load-modules line that loads jruninit
    private ObjLineProperties loadModules = null;

   private ObjLineProperties jrunObj = null;
   private ObjLineProperties jrunFilter = null;
   private int startInitLine = 0;
   private int objLineStart = 0;
   private int defaultLineStart = 0;

    /**
     * Takes comma-separated paths and appends "*" unless a path already starts or ends with one,
     * so "/servlet" becomes "/servlet*". New entries are inserted at the top of the default
     * object, so later insertions end up above earlier ones.
     */
    public void setNameTrans(String nametransValue) {
    if (nametrans == null) {
        nametrans = new Hashtable();
    }

    StringTokenizer st = new StringTokenizer(nametransValue,",");
        while(st.hasMoreTokens()) {
            String dir = st.nextToken();
            if(!(dir.startsWith("*") || dir.endsWith("*")))
                dir = dir + "*";
            ObjLineProperties olp = (ObjLineProperties)nametrans.get(dir);
            if (olp == null) {
                olp = new ObjLineProperties();
                // flag for creation
                olp.setLineNumber(-1);
            }
            // we always force the assign name
            olp.put("fn", "assign-name");
            olp.put("name", "jrun");
            olp.put("from", dir);
            // replace old nametrans (possible modified)
            nametrans.put(dir, olp);
        }

        Enumeration e = nametrans.elements();
        for(;e.hasMoreElements();) {
            ObjLineProperties olp;
            olp = (ObjLineProperties)e.nextElement();
            if(olp.getLineNumber() == -1) {
                m_data.insertElementAt("Nametrans "+olp.toString(), defaultLineStart);
                shiftLines(defaultLineStart, 1);
            }
        }
    }

   // replace the jruninit properties with the configured values
   private void setJRunInitProperties(OrderedProperties props) {
    	jrunInit.clear();
    	jrunInit.put("proxyport", props.getProperty("proxyport"));
    	jrunInit.put("verbose", props.getProperty("verbose"));
    	jrunInit.put("proxyhost", props.getProperty("proxyhost"));
    	jrunInit.put("timeout", props.getProperty("timeout"));
    	jrunInit.put("rulespath", props.getProperty("rulespath"));
    	jrunInit.put("fn", "jruninit");
   }

    public NativeObjConfFileEditor(String serverLoc) {
      m_objLocation = serverLoc + File.separator +
          "config" + File.separator + "obj.conf";
   }


   // Sorts the nametrans entries by descending line number, so that
   // removing them one after another starts at the end of the file and
   // does not shift the lines of the entries still to be removed.
   private void sortNameTransByLine(ObjLineProperties[] data) {
	for (int i=0; i<data.length; i++) {

	   	int j=i;
	   	int max=i;
	   	for (j=i; j<data.length; j++){
        	if (data[j].getLineNumber() > data[max].getLineNumber())
	          	max = j;
	   	}
	   	ObjLineProperties temp = data[i];
	   	data[i] = data[max];
	   	data[max] = temp;
	}
    }

    // add the jrunfilter Nametrans entry
    private void addJRunFilter() {
    	ObjLineProperties olp = new ObjLineProperties();

    	olp.put("fn", "jrunfilter");
    	m_data.insertElementAt("Nametrans "+olp.toString(), defaultLineStart);
    }

   /**
    * Inside the loop, i equals m_data.size() at the top of each iteration, so it is the index the
    * current line will get.
    */
   public void load() throws IOException {

	   m_data = new Vector();
	   nametrans = null;

	   BufferedReader reader = new BufferedReader(new FileReader(new File(m_objLocation)));
	   String line = null;
	   String objName = null;
	   int i = 0;
	   ObjLineProperties olp = null;
	   while((line = reader.readLine()) != null) {
		   if(line.startsWith("Init")) {
			   	olp = new ObjLineProperties();
			   	olp.fromString(line.substring(4, line.length()));
			   	if(olp.getProperty("fn", "").equals("load-modules")) {
			   		String funcs = olp.getProperty("funcs");
			   		if (funcs != null && funcs.indexOf("jruninit") >= 0) {
			   			olp.setLineNumber(i);
			            loadModules = olp;
			   		}
			   	}
			   	else if(olp.getProperty("fn", "").equals("jruninit")) {
			   		olp.setLineNumber(i);
			   		jrunInit = olp;
			   	}
		   } else if(line.trim().startsWith("<")) {

			   // new Init lines go right after the last Init line before the first object
			   if(startInitLine==0) {

			   	   int ii = m_data.size()-1;
			   	   while(ii >= 0 && !((String)m_data.elementAt(ii)).startsWith("Init")) {
			   	   	  --ii;
			   	   }
			   	   startInitLine = ii+1;
			   }

			   String elem = line.trim();
	   		   elem = elem.substring(1, elem.length()).trim();
			   if((elem).toLowerCase().startsWith("object")) {
				   m_data.addElement(line);
				   // For <Object name="default">, dropping "Object" and ">" leaves '
				   // name="default"', whose second '='-token is "default" once its quotes are
				   // stripped.
				   StringTokenizer st = new StringTokenizer(elem.substring(6,elem.length()-1), "=");
				   st.nextToken();

				   objName = st.nextToken().trim();
				   // strip the quotes from the object name
				   if(objName.trim().startsWith("\"") && objName.trim().endsWith("\"")) {
				   		objName = objName.substring(1, objName.length()-1);
				   }

				   while(((line = reader.readLine()) != null) &&
				     (line.toLowerCase().indexOf("</object>") < 0)) {
					   // Here i is the index of the line just added. defaultLineStart ends up as
					   // the first line inside the default object.
					   m_data.addElement(line);
					   ++i;
					   if(objName.trim().equals("default")) {
						   if(defaultLineStart == 0)
							   defaultLineStart = i;
						   // only the nametrans lines of the default object are of interest
						   if(line.trim().toLowerCase().startsWith("nametrans")) {
							   olp = new ObjLineProperties();
							   olp.fromString(line.substring(line.indexOf(" "), line.length()));
							   // a jrun nametrans entry from a prior configuration:
							   // remember its line so it can be replaced
							   if(olp.getProperty("name", "").equals("jrun")) {
								   olp.setLineNumber(i);
								   if(nametrans == null) nametrans = new Hashtable();
								   nametrans.put(olp.getProperty("from"), olp);
							   } else if (olp.getProperty("fn", "").equals("pfx2dir") &&
							         (olp.getProperty("from", "").indexOf("servlet") >= 0)) {
							   	   // comment out the pfx2dir mapping for servlets
							   	   String oldLine = (String)m_data.elementAt(i);
							   	   m_data.removeElementAt(i);
							   	   m_data.insertElementAt("#"+oldLine, i);
							   } else if(olp.getProperty("fn", "").equals("jrunfilter")) {
							   	   olp.setLineNumber(i);
								   jrunFilter = olp;
							   }
						   }
					   } else if(objName.trim().equals("jrun")) {
						   // track the jrun object and its Service line
						   objLineStart = i;
						   olp = new ObjLineProperties();
						   if(line.trim().startsWith("Service")) {
						   		jrunObj = olp;
						   		olp.fromString(line.substring(7).trim());
						   		olp.setLineNumber(objLineStart);
						   }
					   }
				   }
				   // Raising i here, plus the add below, moves it past the closing tag and
				   // restores i == size.
				   if(line.toLowerCase().indexOf("</object>") >= 0) {
					   ++i;
				   }
			   }
		   }

		   m_data.addElement(line);
		   ++i;
	   }
	   try {
		   reader.close();
	   } catch(IOException ioe) {
		   // ignored
	   }
   }

   public void save() throws IOException {
	  // Overwrites obj.conf with every held line, each ended by the platform line separator.
	  PrintWriter writer = new PrintWriter(new BufferedWriter(new FileWriter(new File(m_objLocation))));
	  for(int i=0; i<m_data.size(); i++) {
		  writer.println((String)m_data.elementAt(i));
	  }
	  writer.close();
   }

   private void setLoadModulesProperties(OrderedProperties inprops) {
      loadModules.put("fn", "load-modules");
      loadModules.put("shlib", inprops.getProperty("shlib"));
      loadModules.put("funcs", inprops.getProperty("funcs",
          "jruninit,jrunfilter,jrunservice"));
   }

   /**
    * Removes from the highest index down, so each removal leaves the lower stored indices valid.
    * Entries not yet in the file (line -1) are left; the table is emptied afterwards.
    */
   private void clearNameTrans() {
   	int i =0;
   	if(nametrans == null || nametrans.size() <= 0) return;
	   ObjLineProperties[] cdata = new ObjLineProperties[nametrans.size()];
	   Enumeration e = nametrans.elements();
	   for(; e.hasMoreElements(); ++i) {
		   cdata[i] = (ObjLineProperties)e.nextElement();
	   }
	   sortNameTransByLine(cdata);
	   for(i=0; i<cdata.length && cdata[i].getLineNumber() >= 0; ++i) {
		// remove the old entry
		m_data.removeElementAt(cdata[i].getLineNumber());
		shiftLines(cdata[i].getLineNumber(), -1);
	   }
	   nametrans.clear();
   }

   // an insert (delta 1) or removal (delta -1) at index moves the stored lines at or after it
   private void shiftLines(int index, int delta) {
	   Vector stored = new Vector();
	   if(nametrans != null) stored.addAll(nametrans.values());
	   stored.addElement(jrunInit);
	   stored.addElement(loadModules);
	   stored.addElement(jrunObj);
	   for(Enumeration e = stored.elements(); e.hasMoreElements();) {
		   ObjLineProperties olp = (ObjLineProperties)e.nextElement();
		   if(olp != null && olp.getLineNumber() >= index)
			   olp.setLineNumber(olp.getLineNumber() + delta);
	   }
   }

    /**
     * Rewrites in place with an "Init " prefix, so it only suits Init lines.
     */
    private void replaceObjLine(ObjLineProperties olp) {
        m_data.removeElementAt(olp.getLineNumber());
        m_data.insertElementAt("Init "+olp.toString(), olp.getLineNumber());
    }

	/**
	 * Drops every jrun Nametrans line found at load, then inserts the new ones; e.g. "/a,/b"
	 * yields /b* above /a*.
	 */
	public void setNameTransExclusive(String nametransValue) {
   		clearNameTrans();
   		StringTokenizer st = new StringTokenizer(nametransValue,",");
   		while(st.hasMoreTokens()) {
   			String dir = st.nextToken();
   			if(!(dir.startsWith("*") || dir.endsWith("*")))
   				dir = dir + "*";
			ObjLineProperties olp = new ObjLineProperties();
			olp.put("fn", "assign-name");
			olp.put("name", "jrun");
			olp.put("from", dir);
			m_data.insertElementAt("Nametrans "+olp.toString(), defaultLineStart);  
			shiftLines(defaultLineStart, 1);
		}
	}

	/**
	 * The Service line is replaced first, while the stored line numbers still hold. Nametrans
	 * removal and inserts come afterwards and shift later lines, but never the Init lines above
	 * the objects.
	 */
	public void commit(OrderedProperties props) throws IOException {
		 if(jrunObj == null) {
			 jrunObj = new ObjLineProperties();
			 if(objLineStart == 0)
			 	jrunObj.setLineNumber(-1);
		} else {
			m_data.removeElementAt(jrunObj.getLineNumber());
		}
		jrunObj.clear();
		jrunObj.put("fn", "jrunservice");
		if(jrunObj.getLineNumber() == -1) {
			m_data.addElement("<Object name=\"jrun\">");
			m_data.addElement("Service "+jrunObj.toString());
			m_data.addElement("</Object>");
		} else {
			m_data.insertElementAt("Service "+jrunObj.toString(), jrunObj.getLineNumber());
		}

		clearNameTrans();

		// in case we haven't put in the jrunfilter yet, do it.
		if(jrunFilter == null) {
			addJRunFilter();
		}
		// in the case where there are no jrun related load-modules
		if(loadModules == null) {
			// now we have to check jruninit
			if(jrunInit != null) {
				setJRunInitProperties(props);
				replaceObjLine(jrunInit);
			} else {
				// no jruninit yet: add it where the Init lines go
				jrunInit = new ObjLineProperties();
				setJRunInitProperties(props);
				m_data.insertElementAt("Init "+jrunInit.toString(), startInitLine);
				jrunInit.setLineNumber(startInitLine);
			}

			loadModules = new ObjLineProperties();
			setLoadModulesProperties(props);
			// Inserting at the jruninit line's index puts load-modules above it, since jruninit
			// calls one of the functions it loads.
			m_data.insertElementAt("Init "+loadModules.toString(), jrunInit.getLineNumber());
		} else {// jrun load-modules line already present
			setLoadModulesProperties(props);
			replaceObjLine(loadModules);

			if(jrunInit != null) {
				setJRunInitProperties(props);
				replaceObjLine(jrunInit);
			} else {
				jrunInit = new ObjLineProperties();
				setJRunInitProperties(props);
				m_data.insertElementAt("Init "+jrunInit.toString(), startInitLine);
			}
		}

		save();
	}
}
