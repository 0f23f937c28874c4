/*
 * Checked exception that the service setup code throws for bad or missing configuration, and for a
 * duplicate service name.
 */
package com.velberen.jrun.service;

public class ConfigException extends InstantiationException {

	public ConfigException() {
		super();
	}

	public ConfigException(String s) {
		super(s);
	}

}
