/*
 * Forwards web requests over pooled TCP sockets to a backend server, using the integer opcodes of
 * JRunProxyProtocol. init reads the host list and then opens up to INITIAL_POOL_SIZE sockets to
 * the first host, inside a slot array sized MAX_POOL_SIZE. handleConnection, mapRequestCheck,
 * mapRequest and destroyAll each borrow a slot through the synchronized getJRunConnectionFromPool,
 * exchange length-prefixed strings, and mark the slot available again in a finally block.
 * handleConnection sends a header block and then answers the backend's callbacks until the backend
 * sends PROXY_FINISH. An init method must run before any request method, because those methods
 * index proxyHosts and socketPool.
 */
package com.velberen.jrun.service.proxy;

import com.velberen.jrun.JRunConnection;
import com.velberen.jrun.JRunProperties;
import com.velberen.jrun.JRunUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.net.Socket;

public class JRunProxyConnector implements JRunProxyProtocol {

	/**
	 * initPool opens this many sockets eagerly, and poolSize starts at this value. MAX_POOL_SIZE
	 * is the length of the slot array and the upper limit on growth.
	 */
	public static final int INITIAL_POOL_SIZE = 8;
	public static final int MAX_POOL_SIZE = 256;

	/**
	 * These names are sent in this fixed order, one "NAME: value\r\n" line each, at the start of
	 * every service exchange. A header with no value is sent with an empty value.
	 */
	private static final String[] HEADERS = { "AUTH_TYPE", "CONTENT_LENGTH", "CONTENT_TYPE", "PATH_INFO",
			"PATH_TRANSLATED", "QUERY_STRING", "REMOTE_HOST", "REMOTE_USER", "REMOTE_ADDR", "REQUEST_METHOD", "URI",
			"SCRIPT_NAME", "SERVER_NAME", "SERVER_PORT", "SERVER_PROTOCOL", "IF_MODIFIED_SINCE", "HOST",
			"SERVER_PORT_SECURE", "ACCEPT", "ACCEPT_CHARSET", "ACCEPT_LANGUAGE", "ACCEPT_ENCODING", "CONNECTION",
			"COOKIE", "PRAGMA", "USER_AGENT" };

	/**
	 * Only the first poolSize slots are scanned. The count grows by one when a socket is appended
	 * at the end, and it never exceeds MAX_POOL_SIZE.
	 */
	private int poolSize = INITIAL_POOL_SIZE;
	private String loggingPath;
	private JRunProxyIdentifier[] proxyHosts;
	/**
	 * Index into proxyHosts, advanced round-robin by getNextProxy.
	 */
	private int currentProxy;

	private SocketPoolEntry[] socketPool;

	private byte[] getBytes(String s) {
		return JRunUtils.getBytes(s);
	}

	private String getString(byte[] b) {
		return JRunUtils.getString(b);
	}

	/**
	 * Makes up to three connection attempts and logs each failure to stderr. Returns null when all
	 * three fail, so every caller must check the result.
	 */
	private Socket getJRunConnection(JRunProxyIdentifier proxyHost) {
		Socket s = null;
		int retries = 3;

		while (retries-- > 0) {
			try {
				s = new Socket(proxyHost.getHost(), proxyHost.getPort());
				break;
			} catch (java.io.IOException ioe) {
				System.err.println("getJRunConnection: " + ioe.toString());
			}
		}
		return s;
	}

	/**
	 * Sends PROXY_FINISH so the backend sees the session end before the socket closes. A failed
	 * write propagates to the caller, while a failed close is ignored.
	 */
	private void closeJRunConnection(Socket s) throws IOException {
		DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
		dos.writeInt(PROXY_FINISH);
		dos.flush();

		try {
			s.close();
		} catch (Exception ignore) {
		}

		return;
	}

	/**
	 * Fills all MAX_POOL_SIZE slots with empty entries first, so any index can be dereferenced
	 * later. It then connects the first INITIAL_POOL_SIZE slots and stops at the first failed
	 * connection. Slots left with a null socket are filled later, on demand, by
	 * getJRunConnectionFromPool.
	 */
	void initPool(JRunProxyIdentifier proxyHost) {

		int i;
		int j;

		socketPool = new SocketPoolEntry[MAX_POOL_SIZE];

		i = 0;
		do {
			socketPool[i] = new SocketPoolEntry();
		} while (++i < MAX_POOL_SIZE);

		j = 0;
		do {
			Socket s;

			if ((s = getJRunConnection(proxyHost)) == null) {
				return;
			}

			socketPool[j].sock = s;
			socketPool[j].avail = true;
		} while (++j < INITIAL_POOL_SIZE);
	}

	void destroyPool() throws IOException {
		for (int i = 0; i < poolSize; i++) {
			if (socketPool[i].sock != null) {
				closeJRunConnection(socketPool[i].sock);
				socketPool[i].sock = null;
			}
		}
	}

	/**
	 * Works in three stages. First it reuses an available slot whose socket accepts a PING write.
	 * Otherwise it opens a socket into the first slot with a null socket, and failing that appends
	 * a slot at poolSize. Example: poolSize 8 with every slot busy and open means the new socket
	 * goes into slot 8 and poolSize becomes 9. Returns null when the pool is full or the connect
	 * fails.
	 */
	private synchronized SocketPoolEntry getJRunConnectionFromPool(JRunProxyIdentifier proxyHost) {
		int j;
		int i;

		j = -1;
		for (i = 0; i < poolSize; i++) {
			if ((!socketPool[i].avail) || (socketPool[i].sock == null)) {
				continue;
			}

			boolean found = true;

			try {
				DataOutputStream dos = new DataOutputStream(socketPool[i].sock.getOutputStream());
				dos.writeInt(PROXY_PING);
				dos.flush();
			} catch (IOException io) {
				try {
					socketPool[i].sock.close();
				} catch (Exception ignore) {
				}

				socketPool[i].sock = null;
				socketPool[i].avail = true;
				found = false;
			}

			if (found == true) {
				socketPool[i].avail = false;
				return socketPool[i];
			}
		}

		// Looks for the first slot within poolSize that has no socket.
		for (i = 0; i < poolSize; i++) {
			if (socketPool[i].sock == null) {
				j = i;
				break;
			}
		}

		// every entry of a full pool is in use: no connection for this request
		if (j == -1 && poolSize == MAX_POOL_SIZE) {
			return null;
		}

		Socket s = null;

		if ((s = getJRunConnection(proxyHost)) == null) {
			return null;
		}

		// No empty slot was found, so the pool grows by one. The full-pool case has already
		// returned, so poolSize is below MAX_POOL_SIZE and the index stays in bounds.
		if (j == -1) {
			j = poolSize;
			poolSize++;
		}

		socketPool[j].sock = s;
		socketPool[j].avail = false;

		return socketPool[j];
	}

	/**
	 * Only the flag changes; the socket stays open for the next borrower.
	 */
	private void returnJRunConnectionToPool(SocketPoolEntry se) {
		se.avail = true;
	}

	protected void log(String s) {
		appendToFile(new File(loggingPath), s);
	}

	public JRunProxyConnector() {
	}

	public JRunProxyConnector(String configFile) {
		init(configFile);
	}

	public synchronized JRunProxyIdentifier getLastProxy() {
		return proxyHosts[currentProxy];
	}

	/**
	 * Wraps to 0 after the last host. With three hosts, index 2 moves to 0.
	 */
	public synchronized JRunProxyIdentifier getNextProxy() {
		currentProxy++;
		if (currentProxy >= proxyHosts.length)
			currentProxy = 0;
		return proxyHosts[currentProxy];
	}

	public void displayHosts() {
		for (int i = 0; i < proxyHosts.length; i++) {
			log("[JRunProxyConnector] Using host: " + proxyHosts[i].getHost() + ":" + proxyHosts[i].getPort());
		}
	}

	/**
	 * Copies exactly CONTENT_LENGTH bytes of the client body to the raw socket, in reads of at
	 * most 40960 bytes. A missing or unparsable length leaves 0, so nothing is sent. Example:
	 * 100000 bytes goes out as at least three reads, such as 40960, 40960 and 18080.
	 * handleConnection flushes its buffered stream after every operation, so these unbuffered
	 * bytes are not mixed with pending output.
	 */
	private void sendPostData(JRunConnection jrc, Socket s) throws IOException {

		DataInputStream dis = new DataInputStream(jrc.readPostData());
		DataOutputStream sos = new DataOutputStream(s.getOutputStream());

		int amount;

		int total_bytes;

		int read_bytes;

		total_bytes = 0;

		try {
			total_bytes = Integer.parseInt(jrc.getHeaderValue("CONTENT_LENGTH"));
		} catch (Exception ignore) {
		}

		byte[] buf = new byte[40960];

		amount = 40960;

		while (total_bytes > 0) {

			if (amount > total_bytes) {
				amount = total_bytes;
			}

			read_bytes = dis.read(buf, 0, amount);

			// A body that ends early raises IOException, which handleConnection treats as a lost
			// backend.
			if (read_bytes == -1) {
				throw new IOException("Unexpected end of stream.");
			}

			sos.write(buf, 0, read_bytes);
			total_bytes -= read_bytes;
		}
	}

	/**
	 * Sends the whole header block as one message, prefixed by its character count. Exactly that
	 * many bytes of getBytes(s) are written after the count.
	 */
	private void sendAllHeaders(JRunConnection jrc, DataOutputStream dos) throws IOException {

		StringBuffer headerBuffer = new StringBuffer();
		for (int i = 0; i < HEADERS.length; i++) {

			String header_name = HEADERS[i];
			String header_value = jrc.getHeaderValue(header_name);
			if (header_value == null)
				header_value = "";

			headerBuffer.append(header_name + ": " + header_value + "\r\n");
		}

		String s = headerBuffer.toString();
		dos.writeInt(s.length());
		if (s.length() > 0) {
			dos.write(getBytes(s), 0, s.length());
		}
	}

	/**
	 * Sends PROXY_SERVICE and the header block, then serves the backend's callbacks until it reads
	 * PROXY_FINISH. Unknown opcodes are skipped by the switch. If the pool returns null, the
	 * dereference below throws NullPointerException, which the generic catch turns into a 503
	 * page. The method always returns 0.
	 */
	public int handleConnection(JRunConnection jrc) {
		int operation = PROXY_SERVICE;

		SocketPoolEntry se = null;
		try {
			// Every request goes to the first host.
			se = getJRunConnectionFromPool(proxyHosts[0]);

			DataInputStream in = new DataInputStream(new BufferedInputStream(se.sock.getInputStream(), 1024));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(se.sock.getOutputStream(), 1024));
			int length;

			/*
			 * write the standard headers
			 */
			out.writeInt(operation);
			sendAllHeaders(jrc, out);
			out.flush();

			/*
			 * loop, doing operations as they are requested by JSE
			 */
			while (operation != PROXY_FINISH) {
				// Each callback payload is an int length followed by that many bytes. A length of
				// 0 reads nothing and maps to the empty string.
				operation = in.readInt();
				byte[] data;

				switch (operation) {
				case PROXY_GET_HEADER:
					length = in.readInt();
					data = new byte[length];
					if (length > 0) {
						in.readFully(data, 0, length);
					}
					// A null lookup is answered as an empty string, so the reply always carries a
					// length.
					String headerValue = jrc.getHeaderValue((length > 0 ? getString(data) : ""));
					if (headerValue == null)
						headerValue = "";
					out.writeInt(headerValue.length());
					if (headerValue.length() > 0) {
						out.write(getBytes(headerValue), 0, headerValue.length());
					}
					out.flush();
					break;
				case PROXY_GET_REALPATH:
					length = in.readInt();
					data = new byte[length];
					if (length > 0) {
						in.readFully(data, 0, length);
					}
					String realPath = jrc.getRealPath((length > 0 ? getString(data) : ""));
					if (realPath == null)
						realPath = "";
					out.writeInt(realPath.length());
					if (realPath.length() > 0) {
						out.write(getBytes(realPath), 0, realPath.length());
					}
					out.flush();
					break;
				case PROXY_GET_POSTDATA:
					/* do a raw low-level pass-through of the post data */
					sendPostData(jrc, se.sock);
					break;
				// The payload is the status code, then the length-prefixed reason text. Both are
				// combined into an HTTP/1.0 status line.
				case PROXY_PUT_STATUS:
					int statuscode = in.readInt();
					length = in.readInt();
					data = new byte[length];
					if (length > 0) {
						in.readFully(data, 0, length);
					}
					String statusString = (length > 0 ? getString(data) : "");
					jrc.writeStatus("HTTP/1.0 " + statuscode + " " + statusString);

					break;
				case PROXY_PUT_HEADER:
					length = in.readInt();
					data = new byte[length];
					if (length > 0) {
						in.readFully(data, 0, length);
					}
					/* write these after the status line, before the content */
					jrc.writeHeader((length > 0 ? getString(data) : ""));

					break;

				case PROXY_PUT_CLIENT:
					// read length-prefixed client data
					length = in.readInt();

					data = new byte[length];

					if (length > 0) {
						in.readFully(data, 0, length);
					}

					/* now write them to the client */
					jrc.writeClient(data, 0L, data.length);

					break;
				}
				out.flush();
			}

		} catch (java.io.IOException ioe) {
			/*
			 * lost JRun Server
			 */
			se.avail = true;

			// The backend is treated as lost. The socket is closed and nulled so that a later
			// borrow reconnects into this slot instead of reusing it. No error page is written on
			// this path.
			try {
				se.sock.close();
			} catch (Exception ignore) {
			}
			se.sock = null;

		} catch (Exception e) {
			// Any other failure prints its stack trace to stderr and sends the client a 503 page.
			ByteArrayOutputStream sw = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(sw);
			e.printStackTrace(ps);
			ps.close();
			byte[] trace = sw.toByteArray();

			System.err.println("HandleConnection: " + new String(trace, 0));

			// the trace stays in the log above; the client is told no more than this
			sendError(jrc, 503, "Service Unavailable", "JRun Server not available.");

		} finally {
			// Runs on every path, so the slot is never left marked busy. After an IOException the
			// slot is free but has no socket.
			try {
				if (se != null) {
					returnJRunConnectionToPool(se);
				}
			} catch (Exception e) {
				System.err.println("returnJRunConnectionToPool: " + e.toString());
			}
		}

		return 0;
	}

	/**
	 * Writes a status line, a short HTML body and the finish call. Any exception is swallowed.
	 */
	private void sendError(JRunConnection jrc, int code, String status, String msg) {
		try {
			jrc.writeStatus(code, status);
			String realMsg = "<H1>" + code + " " + status + "</H1>\n" + msg;
			jrc.writeClient(getBytes(realMsg), 0L, getBytes(realMsg).length);
			jrc.finish();
		} catch (Exception e) {
		}
	}

	/**
	 * Sends PROXY_MAP_CHECK followed by three length-prefixed strings, then reads one int from the
	 * backend. Only a reply of 1 yields true. Any failure, including a null slot, is logged and
	 * yields false.
	 */
	public boolean mapRequestCheck(String filePath, String serverName, String clientAddr) {

		DataOutputStream dos;
		DataInputStream dis;
		SocketPoolEntry se = null;

		try {

			se = getJRunConnectionFromPool(proxyHosts[0]);

			dos = new DataOutputStream(new BufferedOutputStream(se.sock.getOutputStream()));

			dos.writeInt(PROXY_MAP_CHECK);

			dos.writeInt(filePath.length());
			if (filePath.length() > 0) {
				dos.write(getBytes(filePath), 0, filePath.length());
			}

			dos.writeInt(serverName.length());
			if (serverName.length() > 0) {
				dos.write(getBytes(serverName), 0, serverName.length());
			}

			dos.writeInt(clientAddr.length());
			if (clientAddr.length() > 0) {
				dos.write(getBytes(clientAddr), 0, clientAddr.length());
			}

			dos.flush();

			dis = new DataInputStream(new BufferedInputStream(se.sock.getInputStream()));
			int output = dis.readInt();
			if (output == 1) {
				return true;
			} else
				return false;

		} catch (Exception e) {
			appendToFile(new File(loggingPath), "MapRequest: " + e);
			return false;

		} catch (Throwable e) {
			appendToFile(new File(loggingPath), "MapRequest: " + e);
			return false;

		} finally {
			try {
				if (se != null) {
					returnJRunConnectionToPool(se);
				}
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Uses the same request layout as mapRequestCheck but with PROXY_MAP, and reads a serialized
	 * String[] as the reply. Any failure is logged, and the result falls back to an array holding
	 * the unchanged filePath and three empty strings.
	 */
	public String[] mapRequest(String filePath, String serverName, String clientAddr) {

		DataOutputStream dos;
		ObjectInputStream ois;
		SocketPoolEntry se = null;

		try {

			se = getJRunConnectionFromPool(proxyHosts[0]);

			dos = new DataOutputStream(new BufferedOutputStream(se.sock.getOutputStream()));

			dos.writeInt(PROXY_MAP);

			dos.writeInt(filePath.length());
			if (filePath.length() > 0) {
				dos.write(getBytes(filePath), 0, filePath.length());
			}

			dos.writeInt(serverName.length());
			if (serverName.length() > 0) {
				dos.write(getBytes(serverName), 0, serverName.length());
			}

			dos.writeInt(clientAddr.length());
			if (clientAddr.length() > 0) {
				dos.write(getBytes(clientAddr), 0, clientAddr.length());
			}

			dos.flush();

			// Each call creates a fresh ObjectInputStream. This matches the handler, which writes
			// a new object stream header with each reply.
			ois = new ObjectInputStream(se.sock.getInputStream());
			return (String[]) ois.readObject();

		} catch (Exception e) {
			appendToFile(new File(loggingPath), "MapRequest: " + e);

		} catch (Throwable e) {
			appendToFile(new File(loggingPath), "MapRequest: " + e);

		} finally {
			try {
				if (se != null) {
					returnJRunConnectionToPool(se);
				}
			} catch (Exception ignore) {
			}
		}

		/*
		 * return an array where the original script path was not modified
		 */
		return new String[] { filePath, "", "", "" };
	}

	/**
	 * Opening in "rw" mode creates the file if it is absent. The method seeks to the end and
	 * appends the line with CRLF. All errors are swallowed, so logging cannot fail a request.
	 */
	private void appendToFile(File f, String s) {
		try {
			RandomAccessFile raf = new RandomAccessFile(f, "rw");

			raf.seek(raf.length());

			raf.write(getBytes(s + "\r\n"));

			raf.close();
		} catch (Exception e) {
		}
		return;
	}

	/**
	 * Sends PROXY_DESTROYALL once per configured host, then closes the pool. The host argument
	 * only matters when a new socket must be opened; an available pooled socket is reused whatever
	 * host it points to.
	 */
	public void destroyAll() {
		DataOutputStream dos;
		SocketPoolEntry se = null;

		for (int i = 0; i < proxyHosts.length; i++) {
			try {
				se = getJRunConnectionFromPool(proxyHosts[i]);

				dos = new DataOutputStream(new BufferedOutputStream(se.sock.getOutputStream()));
				dos.writeInt(PROXY_DESTROYALL);
				dos.flush();
			} catch (Exception ex) {
				log("destroyAll: " + ex);
			} catch (Throwable ex) {
				log("destroyAll: " + ex);
			} finally {
				try {
					if (se != null) {
						returnJRunConnectionToPool(se);
					}
				} catch (Exception ignore) {
				}
			}
		}
		try {
			destroyPool();
		} catch (Exception ex) {
		}
		return;
	}

	/**
	 * Reads the log directory and host list from the properties file. The pool connects only to
	 * the first host.
	 */
	public void init(String configFile) {
		JRunProperties p = new JRunProperties(configFile);
		loggingPath = p.getLoggingPath() + File.separatorChar + "JRunProxyConnector.log";
		proxyHosts = p.getProxyHost();
		currentProxy = 0;
		initPool(proxyHosts[0]);
	}

	/**
	 * Sets up a single host and puts the log file in the working directory.
	 */
	public void init(String host, int port) {
		proxyHosts = new JRunProxyIdentifier[1];
		proxyHosts[0] = new JRunProxyIdentifier(host, port);
		loggingPath = "JRunProxyConnector.log";
		currentProxy = 0;
		initPool(proxyHosts[0]);
	}
}
