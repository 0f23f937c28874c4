package com.velberen.jrun;

/**
 * A common interface for all JRun property classes.
 */
public interface JRunPropertiesI {
	
	/** Reload all properties into memory */
	public void loadProperties();
}
