/*
 * A panel that splits a message on newlines and stacks one CanvasLabel per line in a column
 * layout, centred when asked.
 */
package com.velberen.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Panel;
import java.util.StringTokenizer;

public class MultiLineLabel	extends Panel
{
	/**
	if centered true, center text
	 */
	public MultiLineLabel(String msg)
	{
	    this(msg,false);
	}
	
	public MultiLineLabel(String msg, boolean centered)
	{
		// Empty lines are skipped by StringTokenizer, so consecutive newlines produce no blank
		// rows.
		StringTokenizer tokenizer = new StringTokenizer(msg,"\n");
		if(centered){
		    setLayout(new CenteredColumnLayout());
		}
		else {
		    setLayout (new ColumnLayout () );
		}
		while (tokenizer.hasMoreTokens()) {
			String instring = tokenizer.nextToken();
			Component l = new CanvasLabel(instring);
			l.setBackground (Color.lightGray);
			add(l);
		}
	}
}
