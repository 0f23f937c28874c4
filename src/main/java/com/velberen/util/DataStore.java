/*
 * Declares a store of objects keyed by string path: put, get, remove.
 */
package com.velberen.util;

public interface DataStore
{
	public Object putObject(String path, Object object);
	public Object getObject(String path);
	public Object removeObject(String path);
	
}
