package com.velberen.jrun.plugins.ssi;

/**
 * Class: SSIAbortException
 * Desc: Thrown by a taglet to stop any further processing of the page,
 * for example after a redirect has been sent.
 */
public class SSIAbortException extends Exception
{
   /**
    * This is a checked exception, so handleTag declares it. The handlers catch it and stop parsing
    * without sending an error.
    */
   public SSIAbortException()
   {
      super(); 
   }

   public SSIAbortException(String st)
   {
      super(st);
   }
}
