/*
 * Marks objects whose toString yields HTML markup, which Formatter.append(HTML) inserts unescaped.
 */
package com.velberen.html;

public interface HTML
{
  public String toString();
}
