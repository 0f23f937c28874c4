/*
 * Stands in for a client connection inside a servlet chain. Body bytes from writeClient collect in
 * an in-memory buffer that getOutputData returns, and headers given as a container pile up in a
 * separate container that getHeaders returns. Status writes and finish do nothing. Header lookups,
 * scheme, URI remapping and real-path lookups go to the wrapped request. readPostData rebuilds a
 * form body from that request's parsed parameters.
 */
package com.velberen.jrun;

import com.velberen.util.MultiKeyContainer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

public class JRunChainedConnection implements JRunConnection
{
	private ByteArrayOutputStream out;
	private MultiKeyContainer headers;
	private JRunServletRequest req;

	public void writeStatus(final int code, final String reason) throws IOException
	{
	}

	public void writeStatus(final String line) throws IOException
	{
	}

	public void remapURI(final String uri)
	{
		req.remapURI(uri);
	}

	public String getHeaderValue(final String name)
	{
		return req.getHeader(name);
	}

	public JRunChainedConnection(final JRunServletRequest request)
	{
		this.req = request;
		this.out = new ByteArrayOutputStream();
		this.headers = new MultiKeyContainer();
	}

	public byte[] getOutputData()
	{
		return out.toByteArray();
	}

	public void writeClient(final byte[] b, final long offset, final long size) throws IOException
	{
		// The long offset and size are cast to int to suit ByteArrayOutputStream.write.
		out.write(b, (int) offset, (int) size);
	}

	public void writeHeader(final MultiKeyContainer m) throws IOException
	{
		Enumeration e = m.names();
		String key;
		String[] values;

		while (e.hasMoreElements())
		{
			key = (String) e.nextElement();
			values = m.get(key);
			// Every value under each name is added one at a time to this connection's own header
			// container.
			for (int i = 0; i < values.length; i++)
			{
				headers.add(key, values[i]);
			}
		}
	}

	/*
	Raw header lines are not supported on a chained connection.
	*/
	public void writeHeader(final String header) throws IOException
	{
		throw new IOException("Method not available in this context.");
	}

	public Enumeration getHeaderNames()
	{
		return req.getHeaderNames();
	}

	public String getScheme()
	{
		return req.getScheme();
	}

	/**
	 * Rebuilds a form-encoded body from the original request's parsed parameters, but only for
	 * POST or PUT of type application/x-www-form-urlencoded. Anything else gets an empty
	 * stream. Several values are joined with a comma before encoding, so a=[1,2] gives "a=1%2C2".
	 * Names follow Hashtable order.
	 */
	public InputStream readPostData() throws IOException
	{
		Enumeration e;
		String name, value;
		String body;
		StringBuffer result;
		Hashtable params;
		String[] v;
		String requestMethod, contentType;
		boolean firstTime;
		byte[] b;
		InputStream ret;

		requestMethod = getHeaderValue("REQUEST_METHOD");
		contentType = getHeaderValue("CONTENT_TYPE");

		if ((!requestMethod.equals("POST") && !requestMethod.equals("PUT")) || contentType == null || !contentType.startsWith("application/x-www-form-urlencoded")) {
			ret = new ByteArrayInputStream(new byte[0]);
			return ret;
		}

		// firstTime keeps '&' off the front, so two names give a=1&b=2 rather than &a=1&b=2.
		firstTime = true;
		result = new StringBuffer();
		params = req.getParameterHashtable();

		for (e = params.keys(); e.hasMoreElements(); ) {
			name = (String)e.nextElement();

			v = (String[])params.get(name);
			// A name with no value array is skipped and adds no separator.
			if (v == null)
				continue;
			value = v[0];
			for (int i = 1; i < v.length; i++) {
				value = value + "," + v[i];
			}

			if (firstTime)
				firstTime = false;
			else
				result.append("&");

			result.append(URLEncoder.encode(name) + "=" + URLEncoder.encode(value));
		}
		body = result.toString();
		b = new byte[body.length()];
		// This getBytes form keeps only the low byte of each char. URLEncoder output is plain
		// ASCII, so nothing is lost, and the array length equals the string length.
		body.getBytes(0, body.length(), b, 0);
		ret = new ByteArrayInputStream(b);
		return ret;
	}

	public void finish()
	{
	}

	public String getRealPath(final String path)
	{
		return req.getRealPath(path);
	}

	public MultiKeyContainer getHeaders()
	{
		return headers;
	}
}
