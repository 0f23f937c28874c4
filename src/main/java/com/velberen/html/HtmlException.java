package com.velberen.html;

/**
 * Thrown when the text of a tag cannot be parsed.
 */
public class HtmlException extends Exception
{
  public HtmlException(String message)
  {
    super(message);
  }
}
