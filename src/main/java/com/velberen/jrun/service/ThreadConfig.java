package com.velberen.jrun.service;

import java.io.IOException;

/**
 * The thread group of the ThreadConfigHandler workers that serve one ServiceEndpoint. Workers take
 * turns accepting; when a worker takes a connection and no other is waiting to accept, a new one is
 * started, up to the number of connections the licence allows.
 */
public class ThreadConfig extends ThreadGroup {
	/**
	 * Idle workers above this number stop when their accept times out.
	 */
	private static final int MIN_THREADS = 2;
	private static int workerCount = 0;

	private NetworkService service;
	private ServiceEndpoint endpoint;
	private Object acceptLock = new Object();
	private int threads = 0;
	private int waiting = 0;
	private boolean shutdown = false;

	public ThreadConfig(NetworkService ns, ServiceEndpoint se) {
		super(ns.getName());
		service = ns;
		endpoint = se;
	}

	/**
	 * Binds the endpoint and starts the first workers.
	 */
	public void init() throws IOException, ConfigException {
		endpoint.bind();
		for (int i = 0; i < Math.min(MIN_THREADS, service.getLicensedNumberOfConnections()); i++) {
			startWorker();
		}
	}

	private synchronized void startWorker() {
		if (shutdown || threads >= service.getLicensedNumberOfConnections()) {
			return;
		}
		threads++;
		new ThreadConfigHandler(this, endpoint, getName() + "-" + (++workerCount)).start();
	}

	/**
	 * One worker accepts at a time; a worker that holds a kept connection waits in its read, so the
	 * next one is started as soon as a connection is taken.
	 */
	Endpoint getEndpoint() throws IOException {
		Endpoint e = null;
		synchronized (this) {
			waiting++;
		}
		try {
			synchronized (acceptLock) {
				return e = endpoint.getEndpoint();
			}
		} finally {
			synchronized (this) {
				if (--waiting == 0 && e != null) {
					startWorker();
				}
			}
		}
	}

	void beginHandleRequest() {
	}

	void endHandleRequest() {
	}

	/**
	 * Whether the calling worker may stop: always after shutdown, else only above the minimum pool
	 * and while another worker is waiting to accept.
	 */
	synchronized boolean okToStop() {
		if (shutdown || threads > MIN_THREADS && waiting > 0) {
			threads--;
			return true;
		}
		return false;
	}

	/**
	 * Stops every worker and closes the endpoint, which ends the workers' accepts.
	 */
	public void shutdown() {
		synchronized (this) {
			shutdown = true;
		}
		Thread[] workers = new Thread[activeCount() + 1];
		int n = enumerate(workers);
		for (int i = 0; i < n; i++) {
			if (workers[i] instanceof ThreadConfigHandler) {
				((ThreadConfigHandler) workers[i]).shutdown();
			}
		}
		try {
			endpoint.close();
		} catch (IOException e) {
		}
	}
}
