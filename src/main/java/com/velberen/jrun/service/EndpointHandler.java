/*
 * Contract for objects made by name that serve each incoming endpoint: initialise, then handle
 * requests, then shut down.
 */
package com.velberen.jrun.service;

import java.io.IOException;

public interface EndpointHandler {
	public void init(NetworkService service, ServiceEndpoint endpoint);

	public void shutdown();

	public void handleRequest(Endpoint ep) throws IOException;
}
