/*
 * Stores string name/value pairs in two parallel vectors, so entry i is names[i] with values[i]
 * and every change edits both at the same index. add appends, put replaces, get collects all
 * values for a name, and remove drops every match. count mirrors the vectors' length.
 */
package com.velberen.util;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// 
// MultiKeyContainer keeps entries in insertion order;
// a name may occur more than once
//
public class MultiKeyContainer implements Serializable
{

	// initial size
	int size;  
	/**
	 * Kept equal to names.size() by add, remove, removeIgnoreCase and clear; names() loops up to
	 * it.
	 */
	int count;
	
	Vector names;
	Vector values;

	public MultiKeyContainer() {
		this(10);
	}	
	
	public MultiKeyContainer(int size) {
		this.size = size;
		count = 0;
		names = new Vector(size);
		values = new Vector(size);
	}		
	
	public void add(String name, String value)
	{
		// Null or blank names are silently ignored; null values are accepted.
		if (name == null || name.trim().length()==0) return;
				
		names.addElement(name);
		values.addElement(value);
		count++;
		
	}
	
	/**
	 * Only the first entry with this name is replaced: after add a=1, add a=2, put a=3, get("a")
	 * returns {3, 2}.
	 */
	public void put(String name, String value)
	{
		if (name == null || name.trim().length()==0) return;
		
		int index = names.indexOf(name);
		if (index == -1) {
			add(name, value);
		} else {
			values.setElementAt(value, index);
		}
		
	}
	
	/**
	 * Returns values in insertion order, or null rather than an empty array when the name is
	 * absent; a null name also yields null because add never stores one.
	 */
	public String[] get(String name)
	{
		int index = names.indexOf(name);
		if (index == -1) return null;
		
		Vector v = new Vector();
		for ( int i=0; i<names.size(); i++) {
			if (name.equals(names.elementAt(i))) {
				v.addElement(values.elementAt(i));
			}
		}
		if (v.size()==0) return null;
		String ret[] = new String[v.size()];
		for ( int i=0; i<v.size(); i++) {
			ret[i] = (String)v.elementAt(i);
		}
		return ret;
	}
	
	public boolean contains(String name)
	{
        if (names.indexOf(name)==-1) {
        	return false;
        }
        return true;
	}
	
	public void remove(String name)
	{
		// removes every entry with this name
		while (names.indexOf(name)!=-1) {
			int index = names.indexOf(name);
			names.removeElementAt(index);
			values.removeElementAt(index);
			count--;
		}
	}
	
	public void removeIgnoreCase(String name)
	{
		// Matches are gathered first so the vector is not changed while being enumerated; repeated
		// names in matches are harmless because remove then finds nothing.
		Vector matches = new Vector();
		Enumeration enm = names.elements();
		while (enm.hasMoreElements()) {
			String entryName = (String)enm.nextElement();
			if (entryName.equalsIgnoreCase(name)) {
				matches.addElement(entryName);
			}
		}
		for ( int i=0; i<matches.size(); i++ ) {
			String entryName = (String)matches.elementAt(i);
			remove(entryName);			
		}
	}
	
	public int size()
	{
		return count;
	}
	
	/**
	 * Fresh vectors reuse the initial capacity given to the constructor.
	 */
	public void clear()
	{
		names = new Vector(size);
		values = new Vector(size);
		count = 0;
	}
	
	public Enumeration names()
	{
		// The Hashtable removes duplicate names, so each name appears once, but in no defined
		// order rather than insertion order.
		Hashtable h = new Hashtable();
		for ( int i=0; i<count; i++ ) {
			String name = (String)names.elementAt(i);
			h.put(name, name);
		}
		return h.keys();
	}
	
	public String toString()
	{
		// For entries a=1, a=2, b=3 this builds {a={1,2},b={3}}, with the name order following
		// names().
		String ret = "{";
		Enumeration enm = names();
		while (enm.hasMoreElements()) {
			String name = (String)enm.nextElement();
			ret += name + "=" + "{";
			String vals[] = get(name);
			for ( int i=0; i<vals.length; i++ ) {
				ret += vals[i];
				if (i<(vals.length-1)) {
					ret += ",";
				}
			}
			ret += "}";
			if (enm.hasMoreElements()) {
				ret += ",";
			}
		}
		ret += "}";
		return ret;
	}	

}
