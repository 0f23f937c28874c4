package com.velberen.jrun.install;

/**
 * Indicates an error occurred during a ConnectorInstaller installation
 * @see ConnectorInstaller#install
 */

public class InstallationException extends java.lang.Exception {

    /**
     * Constructs an <code>InstallationException</code> with no detail message.
     */
    public InstallationException() {
	// With no detail message, getMessage returns null.
	super();
    }

    /**
     * Constructs an <code>InstallationException</code> with the specified detail message.
     *
     * @param   s   the detail message
     */
    public InstallationException(String s) {
	// s becomes the detail message that getMessage returns.
	super(s);
    }

}
