package com.velberen.jrun.plugins.ssi;

/**
 * Exception is thrown when the SSI data of a page cannot be parsed.
 *
 * @see          SSIHandler
 * @see          GenericTagableHandler
 * @see          Tagable
 */
public class SSIParseException extends JRunParseException
{
   /**
    * The line number is taken from the tag data.
    */
   public SSIParseException(String s, ITagableData data)
   {
     super(s, data);
   }
}
