package com.velberen.jrun.plugins.ssi;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/*
 TagableData interface

 Data of a matched tag as handed to a tagable.
 */

public interface ITagableData
{
   Enumeration getParameterNames();
   String      getTagBody ( ) throws IOException;
   String      getParameter ( String name );
   /**
    * In TagableData this is the whole matched text, with the start and end patterns included.
    */
   char[]      toCharArray ();
   InputStream getInputStream ( );

   // the line Number
   int         getHandledLineNumber ( );
   // if we use multiple endPatterns, this will let us know which one of them was "used"
   String      getUsedEndPattern ( );
}
