package com.velberen.jrun.install.nes;

import com.velberen.jrun.install.ClassPath;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * ObjConfFileEditor represents the obj.conf file for netscape. It allows the caller to obtain information from
 * and update information from the obj.conf file.
 */
public class ObjConfFileEditor {
	/**
	 * Index of the line being read in load(). It is kept equal to that line's index in m_data, so
	 * it also serves as the line number stored with each parsed directive.
	 */
	private int m_lineCount = 0;
	private Vector m_data = null;
	private String m_objLocation = null;
	/**
	 * First Init line seen; set only once.
	 */
	private int initStartLine = -1;
	private ObjLineProperties initObject = null;
	private ClassPath classpath = null;
	/**
	 * Index of the first NameTrans line inside the default object. New jrun NameTrans lines are
	 * inserted there.
	 */
	private int nameTransStartLine= -1;
	private Hashtable jRunNameTransHash = null;
	private ObjLineProperties jrunObjectProperties = null;
	private ObjLineProperties nesObjectProperties = null;

	/**
	 * Span of the old servlets object, from its <Object> line through its </Object> line
	 * inclusive.
	 */
	private int nesLineStart = -1;
	private int nesLineEnd = -1;

	/** Generic parameters obtained from the nes parse loop*/
	ObjLineProperties loadModules = null;
	ObjLineProperties jrunInit = null;

	/**
	 * Will enter the jrun jrunObjectProperties into the obj.conf. The jrun object configuration is used to configure the server
	 * module.
	 */
	public void putJRunObjectProperty(String name, String value) {
		// A line number of -1 marks an object not yet in the file. commit() then appends a new
		// jrun object at the end.
		if (jrunObjectProperties == null) {
			jrunObjectProperties = new ObjLineProperties();
			jrunObjectProperties.setLineNumber(-1);
			jrunObjectProperties.put(name, value);
		} else {
			jrunObjectProperties.put(name, value);
			// An existing Service line is replaced whole by "Service " plus every stored pair, at
			// the same index.
			int index = jrunObjectProperties.getLineNumber();
			if (index >= 0) {
				m_data.removeElementAt(index);
				m_data.insertElementAt("Service " + jrunObjectProperties.toString(), index);
			}
		}
	}

	/**
	 * Prefixes each line of the servlets object with '#'. Does nothing when mode is false or no
	 * Service line was found in that object. Lines are replaced at the same index, so no other
	 * line moves.
	 */
	public void setCommentNESObj(boolean mode) {
		if (!mode || nesObjectProperties == null) {
			return;
		}
		for (int i = nesLineStart; i <= nesLineEnd; i++) {
			String item = (String) m_data.elementAt(i);
			if (item != null) {
				item = "#" + item;
				m_data.removeElementAt(i);
				m_data.insertElementAt(item, i);
			}
		}
	}

	/**
	 * Returns the jrun init object.
	 */
	public ObjLineProperties getJrunInit() {
		return jrunInit;
	}

	/**
	 * Builds the obj.conf location from the nes installation directory.
	 */
	public ObjConfFileEditor(String installDir) {
		// With installDir "/ns" on a Unix system this gives "/ns/config/obj.conf".
		m_objLocation = installDir + File.separator + "config" + File.separator + "obj.conf";
	}

	/**
	 * Parses name/value pairs from an obj.conf line.
	 */
	private static ObjLineProperties parseNameValues(String line) {
		// Reads name=value or name="value" pairs. A quoted value ends at the first quote not
		// preceded by a backslash, and the backslash is kept. An unquoted value runs to the next
		// space, so a tab does not end it. For example, fn="java-init" classpath=/a gives
		// fn=java-init and classpath=/a.
		StringBuffer sbName = new StringBuffer();
		StringBuffer sbValue = new StringBuffer();
		char[] lineChars = line.toCharArray();
		int index = 0;
		ObjLineProperties p = new ObjLineProperties();
		while(index < lineChars.length) {
			while(index < lineChars.length && (lineChars[index] == ' ' || lineChars[index] == '\t')) index++;
			while(index < lineChars.length && lineChars[index] != '=')
				sbName.append(lineChars[index++]);
			index++; //  Skip the '='
			while(index < lineChars.length && (lineChars[index] == ' ' || lineChars[index] == '\t')) index++;
			if (lineChars[index++] == '"') {
				boolean gotText = false;
				//loop till end
				while (index < lineChars.length && !gotText) {
					if (lineChars[index] == '"' && lineChars[index - 1] != '\\') {
						gotText = true;
					} else {
						sbValue.append(lineChars[index]);
					}
					index++;
				}
			} else {
				// Step back, since the test above already consumed the value's first character.
				index--;
				while(index < lineChars.length && lineChars[index] != ' ') {
					sbValue.append(lineChars[index++]);
				}
			}
			p.put(sbName.toString(), sbValue.toString());
			sbName.setLength(0);
			sbValue.setLength(0);
		}
		return p;
	}

	/**
	 * Returns the version of the nes.
	 */
	public int getVersion() {
		// Returns 2 for java-init in any case, 3 for SJavaBootInit, and -1 for any other fn or
		// when load() kept no Init line.
		String FNparam;

		if (initObject == null) {
			return -1;
		} else {
			FNparam = initObject.getProperty("fn");
			if (FNparam.equalsIgnoreCase("java-init")) {
				return 2;
			} else if (FNparam.equals("SJavaBootInit")) {
				return 3;
			} else {
				return -1;
			}
		}
	}

	/**
	 * Loads the obj.conf file from the disk and does a parse
	 * on the file.
	 */
	public void load() throws FileNotFoundException, IOException {

		// Keeps every line in m_data and records where the directives it later rewrites sit.
		// Object bodies are read in an inner loop, so m_lineCount is advanced there too to stay in
		// step.
		boolean nesObjectParsingMode = false;

		jRunNameTransHash = new Hashtable();
		BufferedReader in = new BufferedReader(new FileReader(new File(m_objLocation)));
		m_data = new Vector();
		String line = null;
		String lcase = null;
		while((line = in.readLine()) != null) {
			m_data.addElement(line);
			lcase = line.toLowerCase().trim();
			if (lcase.startsWith("init")) {
				//If we are here, we found an init
				if (initStartLine == -1) {
					initStartLine = m_lineCount;
				}
				// Skips the 4-character Init keyword. Pairs come from the original-case text, and
				// fn is matched case-sensitively.
				ObjLineProperties p = parseNameValues(line.substring(4).trim());
				String FNparam = p.getProperty("fn");
				if (FNparam != null && FNparam.equals("SJavaBootInit")) {
					//For NES3
					initObject = p;
					p.setLineNumber(m_lineCount);
					classpath = new ClassPath(initObject.getProperty("classpath"));
				} else if (FNparam != null && FNparam.equals("java-init")) {
					//For NES2
					if (p.getProperty("classpath") != null) {
						// A java-init line is taken only when it carries a classpath.
						initObject = p;
						p.setLineNumber(m_lineCount);
						classpath = new ClassPath(initObject.getProperty("classpath"));
					}
				} else if (FNparam != null && FNparam.equals("load-modules")) {
					loadModules = p;
					p.setLineNumber(m_lineCount);
				} else if (FNparam != null && FNparam.equals("jruninit")) {
					jrunInit = p;
					p.setLineNumber(m_lineCount);
				}
			} else if (lcase.startsWith("<")) {
				//Have we hit an object?
				String tagText = lcase.substring(1).trim();
				if (tagText.startsWith("object")) {
					// Parsed from the lower-cased line, so object names compare in lower case.
					// Drops "object" and the last character, which is taken to be '>'.
					ObjLineProperties p = parseNameValues(tagText.substring(6, tagText.length() - 1));
					String objectName = p.getProperty("name", "");
					p.setLineNumber(m_lineCount);
					// The loop below tests the untrimmed line, so only a </object> at column 0
					// closes the object. Directives in the body also need their keyword at column
					// 0.
					int lastObject = m_lineCount;
					//Read until we get to the object end.
					while((line = in.readLine()) != null && !(lcase = line.toLowerCase()).startsWith("</object>")) {
						m_data.addElement(line);
						m_lineCount++;
						if (objectName.equals("default")) {
							if (lcase.startsWith("nametrans")) {
								//If we are here, we found the default object start
								if (nameTransStartLine == -1) {
									nameTransStartLine = m_lineCount;
								}
								// Skips the 9-character NameTrans keyword.
								ObjLineProperties nameTrans = parseNameValues(line.substring(9).trim());
								String name = nameTrans.getProperty("name");
								if (name != null && name.equals("jrun")) {
									//Found my nametrans
									nameTrans.setLineNumber(m_lineCount);
									String from = nameTrans.getProperty("from");
									// A jrun NameTrans without from is keyed "--error--" plus the
									// object's line number, e.g. "--error--12". Such entries in
									// one object share a key, and the last one wins.
									if (from != null) {
										jRunNameTransHash.put(from, nameTrans);
									} else {
										//store under an error key
										jRunNameTransHash.put("--error--" + p.getLineNumber(), nameTrans);
									}
								} else if (name != null && name.equals("servlets")) {
									/**
									* Comment out the name trans so that it can
									* be added back by the installer.
									*/
									String item = (String) m_data.lastElement();
									// The last element is the line just read; it is swapped for a
									// commented copy at the same index.
									m_data.removeElementAt(m_data.size() - 1);
									m_data.addElement("#" + item);
								} else {
									String fn = nameTrans.getProperty("fn", "").trim();
									// An unnamed jrunfilter NameTrans is removed. m_lineCount
									// steps back so it still equals the next line's index.
									if (name == null && !fn.equals("") && fn.equalsIgnoreCase("jrunfilter")) {
										//drop the old filter line
										m_lineCount--;
										m_data.removeElementAt(m_data.size() - 1);
									}
								}
							}
						} else if (objectName.equals("jrun")) {
							//the generic app server object
							if (lcase.startsWith("service")) {
								jrunObjectProperties = parseNameValues(line.substring(7).trim());
								jrunObjectProperties.setLineNumber(m_lineCount);
							}
						} else if (objectName.equals("servlets")) {
							/*
							* Old servlet object, must comment out in this version.
							*/
							nesLineStart = lastObject;
							// nesLineStart is the servlets <Object> line itself.
							nesObjectParsingMode = true;
							if (lcase.startsWith("service")) {
								nesObjectProperties = parseNameValues(line.substring(7).trim());
								nesObjectProperties.setLineNumber(m_lineCount);
							}
						}
					}
					// The inner loop stops before adding the closing line, so it is added here.
					if (line.toLowerCase().startsWith("</object>")) {
						m_lineCount++;
						m_data.addElement(line);
						if (nesObjectParsingMode) {
							nesObjectParsingMode = false;
							nesLineEnd = m_lineCount;
						}
					}
				}
			}
			m_lineCount++;
		}
		in.close();
	}

	/**
	 *
	 * Enters the JRun nametrans object in the obj.conf.
	 */
	public void putJRunNameTrans(String from) {
		// For a new from value, load() must have seen a NameTrans in the default object. Otherwise
		// nameTransStartLine is -1 and the insert throws ArrayIndexOutOfBoundsException.
		ObjLineProperties nametrans = (ObjLineProperties) jRunNameTransHash.get(from);

		if (nametrans == null) {
			nametrans = new ObjLineProperties();
			nametrans.setLineNumber(-1);
			nametrans.put("name", "jrun");
			nametrans.put("from", from);
			nametrans.put("fn", "assign-name");
			jRunNameTransHash.put(from, nametrans);

			//Add nametrans to the obj.conf.
			m_data.insertElementAt("NameTrans " + nametrans.toString(), nameTransStartLine);
			// the lines at and after the insert move down by one
			for (Enumeration e = jRunNameTransHash.elements(); e.hasMoreElements();) {
				shiftLine((ObjLineProperties) e.nextElement());
			}
			shiftLine(jrunObjectProperties);
			shiftLine(initObject);
			if (nesLineStart >= nameTransStartLine) {
				nesLineStart++;
				nesLineEnd++;
			}
			nametrans.setLineNumber(nameTransStartLine);
		} else {
			//Update the jRunNameTransHash property
			nametrans.put("from", from);

			// An existing entry's line is rewritten in place, with all pairs re-quoted.
			m_data.removeElementAt(nametrans.getLineNumber());
			//Add nametrans to the obj.conf.
			m_data.insertElementAt("NameTrans " + nametrans.toString(), nametrans.getLineNumber());
		}
	}

	/**
	 * Moves a stored line down by one when a NameTrans line was inserted at or above it.
	 */
	private void shiftLine(ObjLineProperties p) {
		if (p != null && p.getLineNumber() >= nameTransStartLine) {
			p.setLineNumber(p.getLineNumber() + 1);
		}
	}

	/**
	 * Returns the loadModules object for the obj.conf.
	 */
	public ObjLineProperties getLoadModules() {
		return loadModules;
	}
	/**
	 * Returns the file data in a java.util.Vector structure.
	 *@see java.util.Vector
	 */
	protected Vector getFileData() {
		return m_data;
	}
	/**
	 * Returns the location of the obj.conf file.
	 */
	protected String getObjLocation() {
		return m_objLocation;
	}
	/**
	 * Commits the changes and additions to the obj.conf file.
	 */
	public void commit() throws IOException {
		// Needs an Init line kept by load(), since initObject and classpath are used without a
		// null check. The file is opened, and so emptied, only once the lines are ready.
		//set the classpath
		initObject.put("classpath", classpath.toString());

		//remove out the init property
		m_data.removeElementAt(initObject.getLineNumber());

		//Put the updated init line back in its place
		m_data.insertElementAt("Init " + initObject.toString(), initObject.getLineNumber());

		//Write out to file
		PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(new File(m_objLocation))));
		for (int lineItem = 0; lineItem < m_data.size(); lineItem++) {
			out.println((String)m_data.elementAt(lineItem));
		}

		//Add the JRun Service directive to the end of the
		//file.
		if (jrunObjectProperties != null) {
			// A jrun object read from the file is already in m_data; only a new one is appended.
			if (jrunObjectProperties.getLineNumber() == -1) {
				out.println("<Object name=\"jrun\">");
				out.println("Service " + jrunObjectProperties.toString());
				out.println("</Object>");
				out.flush();
			}
		}
		out.close();
	}
	/**
	 * The caller of this method may modify the classpath as specified.
	 * The modifications are not verified, and are vulnerable to syntactical errors.
	 */
	public ClassPath getClassPath() {
		return classpath;
	}
}
