package com.velberen.jrun.plugins.ssi;

import com.velberen.html.HtmlException;
import com.velberen.html.HtmlStreamTokenizer;
import com.velberen.html.HtmlTag;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.util.Enumeration;

/*
 * class: TagableData
 * desc: This class is used to transport and tokenize data between the TagHandler and its taglet objects.
 * its instantiations occur after an end-matching tag has been found.
 *
 * implements: ITagableData
 */
public class TagableData implements ITagableData
{
	// tokenizer over the tag data
	private HtmlStreamTokenizer tok;
	
	// the parsed start tag
	private HtmlTag tag;

	// the regular old data
	private String 	stringVal,
						// get the pattern found to start this tagable
						start,
						// the pattern found to end this tagable
						end; 
						
	// line number where the tag was found
	private int	lineNumber;
	
	// return a character buffer to use
	public char [] toCharArray () 
	{
		// stringVal is the whole match, start and end patterns included.
		return stringVal.toCharArray ();
	}

	// return the data as a stream
	public InputStream getInputStream ( )
	{
		return new StringBufferInputStream (stringVal);
	}
	
	// return String version of this data when passed to methods that expect a String
	public String toString ( )
	{
		return stringVal;
	}

	/*
	 * param: <CODE>value</CODE> the matched data
	 * param: <CODE>start</CODE> the start pattern
	 * param: <CODE>end</CODE> the end pattern
	 * param: <CODE>lineNumber</CODE> the line number of the tag
	 */
	protected TagableData (String value, String start, String end, int lineNumber) throws IOException,
		HtmlException
	{
		stringVal = value;
		
		this.start = start;
		
		this.end = end;
		
		this.lineNumber = lineNumber;

		// tokenize the data and parse its first tag
		tok = new HtmlStreamTokenizer (new StringBufferInputStream(value));
		
		tok.NextToken ( );
		
		// Parameters come only from the first token, which must be the start tag.
		tag = HtmlTag.ParseTag(tok.GetStringValue ( ));
	}

	// returns a String enumeration of the tag's parameter names
	public Enumeration getParameterNames ( )
	{
		return tag.GetParamKeys ( );
	}
						
	// given the right end tag, returns everything inbetween
	public String getTagBody ( ) throws IOException
	{
		// An end pattern such as "</TAG>" lets the tokenizer find the body. Any other end pattern
		// is stripped by length.
		if (end.startsWith("<") && end.endsWith (">"))
		{
			// inefficient - tokenizing twice
			return (
				HtmlTag.getTagBody (tok, end)
			);
		} else
		{	
			// strip the start and end patterns
			int length = stringVal.length ()
					- start.length ()
					- end.length ();

			// The value must begin with start and end with end. For example, "<!--#echo x-->" with
			// start "<!--#" and end "-->" gives 14-5-3=6 characters, substring(5, 11), which is
			// "echo x".
			return stringVal.substring (start.length (), start.length () + length);
		}
	}
			
	// gets HTML-entry information-param
	public String getParameter (String name)
	{
		// The name is lowercased first, so "HREF" and "href" find the same parameter.
		return tag.GetParam ( name.toLowerCase ( ) );
	}	
  
	// get the line number where the tag was found
	public int getHandledLineNumber ( )
	{
		return lineNumber;
	}

	// number of lines read by the tokenizer
	public int getLineCount ( )
	{
		// GenericTagableHandler uses this to continue line numbering after this tag.
		return tok.getCurrentLineNumber ( );
	}

	// the end pattern that closed this tag
	public String getUsedEndPattern ( )
	{
		return end;
	}
}
