package com.velberen.jrun.install;

/**
 * Interface defining a classes ability to validate the data it collects from
 * the user.  This interface is for use on Cards in a GUI CardLayout.
 * @see CardLayout
 */

public interface DataValidator {
	/**
	 * Returns false to keep the user on the current card until the collected data is acceptable.
	 */
	public boolean validateData();
}
