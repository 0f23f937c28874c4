package com.velberen.jrun.plugins.ssi;

import javax.servlet.ServletException;

/**
 * Exception is thrown when a bad stream-request is detected
 *
 * @see          SSIHandler
 * @see          GenericTagableHandler
 * @see          Tagable
 */

public class ParseException extends ServletException
{
  /**
   *  Build exception
   */
  public ParseException(String s)
  {
	// Carries only a message and, unlike JRunParseException, no line number.
	super(s);
  }
}
