/*
 * Vector with one cursor, index, where -1 means no current element. incrementIndex moves it and
 * drops it to -1 past the end; first/last/next read through it. Once -1, resetIndex and
 * firstIndexedElement do nothing, so only setIndex revives it.
 */
package com.velberen.util;

import java.util.Vector;

public class IndexedVector extends Vector 
{
	private int index;
	
	public Object firstIndexedElement() {
		if (index == -1) {
			return null;
		}
		index = 0;
		return super.firstElement();
	}
	
	public Object lastIndexedElement() {
		if (index == -1) {
			return null;
		}
		index = size() - 1;
		return super.lastElement();
	}
	
	/**
	 * Advances before reading, so from index 0 this returns element 1; with size 3 and index 2 the
	 * index becomes 3, then -1, and null is returned.
	 */
	public Object nextIndexedElement() {
		if (incrementIndex() == -1) {
			return null;
		}
		return elementAt(index);
	}
	
	public IndexedVector() {
		super();
		index = -1;
	}

    public IndexedVector(int initialCapacity) {
    	super(initialCapacity);
		index = -1;
    }
	
	public IndexedVector(Object objs[]) {
		// With a null or empty argument index keeps the field default 0, not -1, and
		// hasMoreIndexedElements is false because size is 0.
		if (objs != null && objs.length > 0) {
			for (int i=0; i<objs.length; i++) {
				addElement(objs[i]);
			}
			index = 0;
		}
	}
	
	public IndexedVector(Vector objv) {
		if (objv != null && objv.size() > 0) {
			for (int i=0; i<objv.size(); i++) {
				addElement(objv.elementAt(i));
			}
			index = 0;
		}
	}
	
	public boolean hasMoreIndexedElements() {
		if (index < size() && index != -1) {
			return true;
		}
		return false;
	}
	
	/**
	 * The index follows the newest element: on a new empty vector it goes from -1 to 0 after the
	 * first add.
	 */
	public void addIndexedElement(Object obj) {
		super.addElement(obj);
		index++;
	}
	
	public void setIndex(int i) {
		index = i;
	}
	
	public int getIndex() {
		return index;
	}
	
	public void resetIndex() {
		if (index != -1) {
			index = 0;
		}
	}
	
	public int incrementIndex() {
		if (index == -1) {
			return -1;
		}
		index++;
		if (index >= size()) {
			index = -1;
		}
		return index;
	}
	
	public Object currentIndexedElement() {
		return elementAt(index);
	}		
		

}
