/*
 * Contract reporting a properties directory path as a string.
 */
package com.velberen.jrun;

public interface JRunNativeInterface {
  public String getPropertiesDirectory();
}
