package com.velberen.jrun;

/**
 * Marker interface for servlets.
 */
 public interface PermanentServlet
 {
 }
