/*
 * Contract for running a named page file against a servlet request and response, passing its
 * ServletException or IOException to the caller.
 */
package com.velberen.jrun;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface JRunJSPInterface {
  public void callPage(String filename, HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;
}
