package com.velberen.jrun.plugins.ssi;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * class: Tagable 
 * desc: A pattern-delimited piece of a text stream (a tag) and the code that handles it.
 * 		 Subclasses give the start and end patterns and write the replacement output in handleTag.
 */
public abstract class Tagable 
{
	protected static final String EOL = "\n";
	
	// override this method to make your Tag start pattern a new one
	abstract public char [] getStartPattern ( );
	
	// override this method to create "missing tag" end patterns/secondary end patterns
	protected char [] getSecondaryEndPattern () 
	{
		// Null unless setSecondaryEndPattern was called or a subclass overrides this.
		return secondaryEndPat;
	}
	
	protected void setSecondaryEndPattern ( String pattern )
	{
		// pattern must not be null.
		secondaryEndPat = pattern.toCharArray ( );
	}
	
	private char [] secondaryEndPat = null;

	// this is the core of handling a tag; its your tagable
	abstract public void handleTag(
		// subclasser can quickly access info
		// they make use of the char array buffer or getString
		ITagableData tagable, 
		Servlet ext,
		HttpServletRequest req, 
		HttpServletResponse resp
	) throws ServletException, IOException, SSIAbortException;
	
	// override this method to get endpattern
	abstract public char[] getEndPattern (); 
}
