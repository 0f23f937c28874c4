/*
 * Runs a service that owns one network endpoint, set up from a per-service endpoint.properties
 * file. init() registers the service, loads that file with the service config as fallback
 * defaults, then creates and initialises the endpoint class it names. doStartService() then runs
 * run() on a new thread, which builds one ThreadConfig per endpoint and blocks until shutdown()
 * sets the flag and notifies it. The threadConfigs array and the shutdown flag are shared between
 * those two threads, and each is only touched while holding the object's lock.
 */
package com.velberen.jrun.service;

import com.velberen.jrun.service.license.LicenseService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class NetworkService extends Service implements Runnable {
	private ThreadConfig[] threadConfigs;
	private ServiceEndpoint[] serviceEndpoints;
	private Object servletHandler;
	private Properties serviceConfig;
	private Properties serviceParameters;
	private Properties endpointProperties;
	private boolean shutdown = false;
	private LicenseService licenseService;

	/**
	 * Caps concurrent connections at 5 unless ServiceManager reports unlimited concurrency, in
	 * which case a billion is returned as a ceiling that is never reached.
	 */
	protected int getLicensedNumberOfConnections() {
		if (!ServiceManager.isJSMUnlimitedConcurrecy()) {
			return 5;
		}
		return 1000000000;
	}

	/**
	 * Reads the port from endpointProperties, so it needs init() to have run first.
	 */
	protected String getStartupString() {
		StringBuffer sb = new StringBuffer();

		sb.append("Started on port ").
			append(endpointProperties.getProperty("endpoint.main.port")).
			append(".");

		return sb.toString();
	}

	public void setServletHandler(Object sh) {
		servletHandler = sh;
	}

	public Object getServletHandler() {
		return servletHandler;
	}

	public void setEndpoints(ServiceEndpoint[] epoints) {
		serviceEndpoints = epoints;
	}
	
	public ServiceEndpoint[] getEndpoints() {
		return serviceEndpoints;
	}

	protected void doStartService() {
		new Thread(this).start();
	}

	protected void doStopService() {
		shutdown();
	}

	public void setParameters(Properties params) {
		serviceParameters = params;
	}

	public void run() {
		ServiceEndpoint[] epoints = getEndpoints();

		if (epoints != null) {
			// Filled under the lock, so shutdown() finds the array whole; after an earlier
			// shutdown() it stays empty.
			synchronized (this) {
				threadConfigs = new ThreadConfig [shutdown ? 0 : epoints.length];

				// A ThreadConfig whose init() fails is only logged; the rest are still created,
				// and the failed one stays in the array for shutdown() to stop.
				for (int i=0; i < threadConfigs.length; i++) {
					threadConfigs[i] = new ThreadConfig(this,epoints[i]);

					try {
						threadConfigs[i].init();
					} catch (Exception e) {
						System.err.println("Initing ThreadConfig: " + e.toString());
					}
				}
			}

			// Keeps this thread alive until shutdown() sets the flag. Retesting the flag in the
			// loop covers a shutdown() that ran between the two locked blocks, and also wake-ups
			// that did not come from shutdown().
			synchronized (this) {
				while (! shutdown) {
					try {
						wait();
					} catch(InterruptedException e) {
						// break out and retest the predicate
					}
				}
			}
		} else {
			System.err.println("No service endpoints specified.");
		}
	}
 

	protected void init(Properties props) throws ConfigException {
		// Registers the service under service.name; a second service with the same name makes this
		// throw.
		super.init(props);
		serviceConfig = props;

		licenseService = (LicenseService) resolveName("jls");
		
		String propdir = props.getProperty("service.propsdir");

		// For example, propsdir /opt/jrun with service name web gives
		// /opt/jrun/services/web/endpoint.properties.
		String propFile = propdir + File.separator + "services" + File.separator + super.getName() +
			File.separator + "endpoint.properties";


		// Passing props as defaults lets any key missing from endpoint.properties fall back to the
		// service config.
		endpointProperties = new Properties(props);

		try {
			FileInputStream is;
			endpointProperties.load(is = new FileInputStream(propFile));
			is.close();
		} catch (IOException e) {
			throw new ConfigException("Could not load property file: " + propFile );
		}

		String className = endpointProperties.getProperty("endpoint.main.class");

		if (className == null) {
			throw new ConfigException("No endpoint.main.class specified.");
		}		

		if (endpointProperties.getProperty("endpoint.main.handler") == null) {
			throw new ConfigException("No endpoint.main.handler specified.");

		}

		// Only one endpoint is ever created here, from endpoint.main.class.
		ServiceEndpoint[] ep = new ServiceEndpoint [1];

		try {

			ep[0] = (ServiceEndpoint) Class.forName(className).newInstance();

			ep[0].init(this,endpointProperties);

		} catch (Throwable t) {
			// Any failure, whether loading the class, a wrong type or an error thrown inside the
			// endpoint's init, becomes this one ConfigException.
			throw new ConfigException("Could not create endpoint " + className);
		}

		setEndpoints(ep);
		
	}

	public Properties getParameters() {
		return serviceParameters;
	}

	public ThreadConfig[] getThreadConfig() {
		return threadConfigs;
	}

	/**
	 * Stops every ThreadConfig, if run() has made them yet, then sets the flag and wakes run() so
	 * its thread returns.
	 */
	synchronized void shutdown() {
		for (int i=0; threadConfigs != null && i < threadConfigs.length; i++) {
			threadConfigs[i].shutdown();
		}
		shutdown = true;
		notifyAll();
	}
}
