/*
 * Prints what HTMLTools.copyURLToString returns for the first argument; with no arguments it does
 * nothing.
 */
package com.velberen.html;

public class FetchURL
{
  public static void main(String[] args)
  {
    if(args.length == 0)
    {
      return;
    }
    
    System.out.println(HTMLTools.copyURLToString(args[0]));
  }
}
