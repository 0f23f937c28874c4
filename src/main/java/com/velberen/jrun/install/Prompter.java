/*
 * Adds to DataValidator a step that reads input from the user and may fail with an IOException.
 */
package com.velberen.jrun.install;

import java.io.IOException;

public interface Prompter extends DataValidator {
	
	abstract public void fetchDataFromUser() throws IOException;

}
