package com.velberen.jrun.install.nes;

import com.velberen.util.OrderedProperties;

import java.util.Enumeration;

/**
 * ObjLineProperties extends OrderedProperties. This class allows more flexible
 * storage of obj.conf information structured as java.util.Property type objects.
 */
class ObjLineProperties extends OrderedProperties {
	/**
	 * Defaults to 0. ObjConfFileEditor uses -1 for a line not yet in the file.
	 */
	private int m_lineNumber = 0;

	private String m_name;

	/**
	 * Sets the value of the line number where this obj.conf line is located.
	 */
	public void setLineNumber(int num) {
		m_lineNumber = num;
	}
	/**
	 * Returns the line number as an int.
	 *@return int representing line number in the obj.conf file.
	 */
	public int getLineNumber() {
		return m_lineNumber;
	}
	/**
	 * Returns a String representation of the ObjLineProperties object.
	 *@return String - property name value pairs.
	 */
	public String toString() {
		// Every value is written quoted, e.g. from="/x" fn="assign-name", with pairs joined by one
		// space in propertyNames() order.
		StringBuffer sb = new StringBuffer();
		Enumeration e = propertyNames();
		while(e.hasMoreElements()) {
			String name = (String) e.nextElement();
			sb.append(name + "=\"" + getProperty(name) + "\"");
			if (e.hasMoreElements()) sb.append(" ");
		}
		return sb.toString();
	}
	/**
	 * Sets the name of the obj.conf object.
	 *@param name of the string.
	 */
	public void setName(String name) {
		m_name = name;
	}
	/**
	 * Gets the name of the object.
	 *@return name of the object.
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Parses the information from an obj.conf property in a string format.
	 * The property object must already be instantiated.
	 */
	public void fromString(String line) {
		// Follows the same rules as the parser in ObjConfFileEditor, but blanks at the end of the
		// line end parsing instead of reading past the array. A trailing name with no value is
		// dropped. Pairs are added to any already held.
		StringBuffer sbName = new StringBuffer();
		StringBuffer sbValue = new StringBuffer();
		char[] lineChars = line.toCharArray();
		int index = 0;
		while(index < lineChars.length) {
			while(index < lineChars.length && (lineChars[index] == ' ' || lineChars[index] == '\t')) index++;
			// Here continue ends the loop, because index is already at the end.
			if (index >= lineChars.length) {
				continue;
			}
			while(index < lineChars.length && lineChars[index] != '=')
				sbName.append(lineChars[index++]);
			index++; //  Skip the '='
			while(index < lineChars.length && (lineChars[index] == ' ' || lineChars[index] == '\t')) index++;
			if (index >= lineChars.length) {
				continue;
			}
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
				index--;
				while(index < lineChars.length && lineChars[index] != ' ') {
					sbValue.append(lineChars[index++]);
				}
			}
			put(sbName.toString(), sbValue.toString());
			sbName.setLength(0);
			sbValue.setLength(0);
		}
	}

}
