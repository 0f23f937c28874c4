/*
 * Contract through which a file checker reports each checked file as REMOVED or RE_HASHED.
 */
package com.velberen.util.filecache;

public interface FileUpdateListener
{
	public static final int REMOVED   = 1;
	public static final int RE_HASHED = 2;
	public void update(String fileName, int status);
}
