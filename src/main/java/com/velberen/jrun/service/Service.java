package com.velberen.jrun.service;

import java.util.Hashtable;
import java.util.Properties;

/**
 * Base for named services. Every initialised service goes into one static registry keyed by
 * service.name and shared by all instances.
 */
public abstract class Service  {
	private static Hashtable namingRegistry = new Hashtable();
	private Properties serviceConfig;

	public String toString() {
		return this.getFullName();
	}

	/**
	 * Names must be unique. A second service initialised with the same name is rejected.
	 */
	private final synchronized void addToRegistry() throws ConfigException {
		if (namingRegistry.containsKey(getName())) {
			throw new ConfigException(getName() + " already exists in Service naming registry.");
		}
			
		namingRegistry.put(getName(),this);
	}

	protected String getStartupString() {
		return "Started.";
	}

	/**
	 * Attempt to find a registered service by name.
	 * @param name name of service
	 * @return Service handle to a service or null
	 */

	public final Service resolveName(String name) {
		return (Service) namingRegistry.get(name);
	}

	public String getVersion() {
		return serviceConfig.getProperty("service.version");
	}


	/**
	 * returns the full descriptive name of the service.
	 */

	public String getFullName() {
		// Example: description "Web", version "2.0" and vendor "X" give "Web 2.0 by X " with a
		// trailing space. A missing key prints as "null".
		StringBuffer sb = new StringBuffer();

		sb.append(serviceConfig.getProperty("service.description")).append(" ");
		sb.append(serviceConfig.getProperty("service.version")).append(" by ");
		sb.append(serviceConfig.getProperty("service.vendor")).append(" ");

		return sb.toString();

	}

	/**
	 * starts up the service.
	 */

	protected abstract void doStartService() throws ServiceException;

	protected abstract void doStopService() throws ServiceException;

	/**
	 * returns the name of the service.
	 */

	public String getName() {
		return serviceConfig.getProperty("service.name");
	}

	/**
	 * Initialize the service
	 * @throws ConfigException possible configuration exception
	 */


	protected void init(Properties props) throws ConfigException {
		// Must come before addToRegistry, because the registry key is read from these properties.
		serviceConfig = props;
		addToRegistry();
	}
		
}
