/*
 * Carries a servlet error message plus the line number where parsing failed, taken either directly
 * from a subclass or from the tag data's handled line number.
 */
package com.velberen.jrun.plugins.ssi;

import javax.servlet.ServletException;

/*
 * Exception: JRunParseException
 * Purpose:   thrown when input is unparseable
 */

public class JRunParseException extends ServletException 
{
   private int _lineNumber;

   public int getLineNumber()
   {
      return _lineNumber;
   }

   protected JRunParseException(String s, int lineNumber)
   {
     super (s);
     _lineNumber = lineNumber;
   }

   public JRunParseException(String s, ITagableData data)
   {
     super (s);
     _lineNumber = data.getHandledLineNumber ( );
   }
}
