package com.velberen.jrun;

/**
 * Marker interface for servlets run by JRun.
 */
public interface JRunHttpServlet {
}
