/*
 * Serves one request relayed over a socket by a peer, using framed messages: each outgoing frame
 * is an int opcode, then for most an int length and that many bytes, and each reply is an int
 * length plus bytes. The constructor loads the header block into a cache, opens buffered streams,
 * fetches the URI and splits it into servlet path and path info through the engine's mapping.
 * Header and real-path lookups check the cache first and ask the peer otherwise, caching what
 * comes back. Status and header writes stay buffered until a later flush, which request frames,
 * client writes and finish perform.
 */
package com.velberen.jrun.service.proxy;

import com.velberen.jrun.JRunConnection;
import com.velberen.jrun.JRunGeneric;
import com.velberen.jrun.JRunUtils;
import com.velberen.util.MultiKeyContainer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

public class JRunProxyConnection
        implements JRunConnection, JRunProxyProtocol
{
    private static Hashtable mimemappings = new Hashtable();
    /**
     * Shared cache of header values: entries from the initial block, peer replies, the mapped
     * "URI", and values added by putHeaderValue.
     */
    private Hashtable headers;
    private int status;
    private String reason;
    private String servletPath;
    private String pathInfo;
    private String translatedPath;
    private DataInputStream connIn;
    private DataOutputStream connOut;
    /**
     * Ensures the ISAPI_HEADERS prefetch in getHeaderNames runs once per connection.
     */
    private boolean headerNamesCalled = false;
    private String jrunServlet;
    private JRunGeneric jrun;
    /**
     * Header names pulled in on the first getHeaderNames call so the returned enumeration includes
     * them even if never asked for.
     */
    private static String[] ISAPI_HEADERS = {"ACCEPT", "ACCEPT_CHARSET", "ACCEPT_LANGUAGE", "ACCEPT_ENCODING", "CONNECTION", "COOKIE", "HOST", "PRAGMA", "USER_AGENT"};

    /**
     * Sends opcode, status code, reason length and reason bytes without flushing, so the frame can
     * sit in the buffer until the next flush.
     */
    public void writeStatus(int statusCode, String reason)
             throws IOException
    {
        connOut.writeInt(PROXY_PUT_STATUS);
        connOut.writeInt(statusCode);
        connOut.writeInt(reason.length());
        connOut.write(getBytes(reason), 0, reason.length());
    }

    /**
     * Takes a full status line: "HTTP/1.0 404 Not Found" becomes "404 Not Found", giving code 404
     * and reason "Not Found"; the line needs at least two spaces for the parsing to succeed.
     */
    public void writeStatus(String status) throws IOException {
        status = status.substring(status.indexOf(" ") + 1);
        int statusCode = Integer.parseInt(status.substring(0, status.indexOf(" ")));
        String reason = status.substring(status.indexOf(" ") + 1);
        writeStatus(statusCode, reason);
    }

    /**
     * Uses elements 1, 2 and 3 of the engine's mapping result as mapping type, mapped URI and
     * default servlet, and derives servletPath and pathInfo from the type.
     */
    public void remapURI(String uri)
    {
        String[] result = jrun.mapRequest(uri, "", "");
        String mappingType = result[1];
        String mappedURI = result[2];
        String defaultServlet = result[3];
        this.jrunServlet = defaultServlet;
        if (mappingType.equals("prefix"))
        {
            // An empty prefix means the whole URI is the servlet path; e.g. uri "/app/x" with
            // prefix "/app" gives servletPath "/app" and pathInfo "/x".
            if (mappedURI.length() == 0) {
                mappedURI = uri;
            }
            this.servletPath = mappedURI;
            if (uri.length() > this.servletPath.length())
                this.pathInfo = uri.substring(this.servletPath.length());
            else {
                this.pathInfo = null;
            }
        }
        else if (mappingType.equals("prefix-root"))
        {
            // With mapped "/servlet" and default servlet "Foo", uri "/servlet/Foo/extra" gives
            // servletPath "/servlet/Foo" and pathInfo "/extra".
            this.servletPath = (mappedURI + "/" + defaultServlet);
            if (uri.length() > this.servletPath.length())
                this.pathInfo = uri.substring(this.servletPath.length());
            else {
                this.pathInfo = null;
            }
        }
        else if (mappingType.equals("suffix"))
        {
            if (mappedURI.startsWith("*")) {
                mappedURI = mappedURI.substring(1);
            }
            // Pattern "*.jsp" becomes ".jsp"; for uri "/a/b.jsp/extra" index is 4, 4+4=8 is less
            // than 14, so servletPath is "/a/b.jsp" and pathInfo "/extra".
            int index = uri.indexOf(mappedURI);
            if (index + mappedURI.length() >= uri.length())
            {
                this.servletPath = uri;
                this.pathInfo = null;
            }
            else
            {
                this.servletPath = uri.substring(0, index + mappedURI.length());
                this.pathInfo = uri.substring(index + mappedURI.length());
            }
        }
        else
        {
            // Any other mapping type treats the whole URI as the servlet path with no path info.
            this.servletPath = uri;
            this.pathInfo = null;
        }
        // Reset so the next PATH_TRANSLATED lookup asks the peer again for the new path info.
        this.translatedPath = null;
        this.headers.put("URI", uri);
    }

    /**
     * Normalizes the name first, so "Path-Info" becomes "PATH_INFO"; the five synthesized names
     * are answered from fields, all others go through the cache or peer, with blank results
     * returned as null.
     */
    public String getHeaderValue(String name) {
        name = name.toUpperCase().replace('-', '_');
        if (name.equals("JRUN_SERVLET"))
            return this.jrunServlet;
        if (name.equals("SCRIPT_NAME"))
            return this.servletPath;
        if (name.equals("PATH_INFO"))
            return this.pathInfo;
        if (name.equals("PATH_TRANSLATED"))
        {
            if (this.translatedPath == null) {
                this.translatedPath = getRealPath(this.pathInfo);
            }
            return this.translatedPath;
        }
        if (name.equals("URI")) {
            // Side effect: once URI is read, a null pathInfo becomes "", so later PATH_INFO
            // lookups return "" instead of null.
            if (this.pathInfo == null) {
                this.pathInfo = "";
            }
            return this.servletPath + this.pathInfo;
        }
        return emptyToNull(getHeaderValueFromConn(name));
    }

    public void putHeaderValue(String key, String value)
    {
        this.headers.put(key, value);
    }

    public JRunProxyConnection(JRunGeneric jrun, Socket conn, String headerBlock) throws IOException
    {
        this.jrun = jrun;
        this.headers = new Hashtable();
        // Parsing the header block first means URI is usually answered from the cache. The streams
        // still have to exist before the fallback can ask the peer.
        parseHeaders(this.headers, headerBlock);
        this.connIn = new DataInputStream(new BufferedInputStream(conn.getInputStream(), 1024));

        this.connOut = new DataOutputStream(new BufferedOutputStream(conn.getOutputStream(), 1024));

        // Answered from the cache when the header block held "URI", otherwise asked from the peer;
        // without a URI the connection cannot be mapped.
        String uri = getHeaderValueFromConn("URI");
        if (uri == null) {
            throw new IOException("Could not get URI header value");
        }
        // Drops the query string, e.g. "/a/b?x=1" becomes "/a/b" before mapping.
        if (uri.indexOf("?") != -1) {
            uri = uri.substring(0, uri.indexOf("?"));
        }
        remapURI(uri);
    }

    /**
     * Sends the path in a PROXY_GET_REALPATH frame and reads a length-prefixed reply; any failure
     * is logged and gives null.
     */
    public String getRealPathFromConn(String path)
    {
        try
        {
             this.connOut.writeInt(PROXY_GET_REALPATH);
             this.connOut.writeInt(path.length());
             this.connOut.write(getBytes(path), 0, path.length());
             // The output is buffered, so without this flush the peer would never see the request
             // and readInt would wait.
             this.connOut.flush();

             int length = this.connIn.readInt();
             byte[] buffer = readBlock(length);
             return getString(buffer);
        } catch (Exception e) {
             System.err.println("getRealPathFromConn: " + e);
        }
        return null;
    }

    public void writeHeaderToConn(String header)
            throws IOException
    {
         this.connOut.writeInt(PROXY_PUT_HEADER);
         this.connOut.writeInt(header.length());
         this.connOut.write(getBytes(header), 0, header.length());
    }

    /**
     * Flushes on every call so client bytes reach the peer at once; offset and length are cast to
     * int.
     */
    public void writeClientToConn(byte[] buffer, long offset, long length) throws IOException {
         this.connOut.writeInt(PROXY_PUT_CLIENT);
         this.connOut.writeInt((int)length);
         this.connOut.write(buffer, (int)offset, (int)length);
         this.connOut.flush();
    }

    private String getString(byte[] buffer) {
        return JRunUtils.getString(buffer);
    }

    /**
     * Reads exactly length bytes in chunks of at most 1024, looping over short reads; zero gives
     * an empty array, a negative length or early end of stream throws.
     */
    private byte[] readBlock(int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid block length: " + length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 1024));
        byte[] chunk = new byte[Math.min(length, 1024)];
        int remaining = length;
        while (remaining > 0) {
            int n = this.connIn.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    public void writeClient(byte[] buffer, long offset, long length)
            throws IOException
    {
         writeClientToConn(buffer, offset, length);
    }

    /**
     * The cache is keyed by the exact name given, without the normalization getHeaderValue
     * applies; a zero-length reply returns null and is not cached, so the peer is asked again next
     * time.
     */
    public String getHeaderValueFromConn(String name)
    {
        String value = (String)this.headers.get(name);
        if (value != null) {
            return value;
        }
        try
        {
             this.connOut.writeInt(PROXY_GET_HEADER);
             this.connOut.writeInt(name.length());
             this.connOut.write(getBytes(name), 0, name.length());
             this.connOut.flush();

             int length = this.connIn.readInt();
             byte[] buffer = readBlock(length);
             if (length == 0)
                 return null;
             value = getString(buffer);
             this.headers.put(name, value);
             return value; } catch (Exception e) {
             System.err.println("getHeaderValueFromConn: " + e);
        }
        return null;
    }

    /**
     * Builds a header block, one "Key: value" line per non-null value, so a key with two values
     * yields two lines, ending with a blank line.
     */
    public void writeHeader(MultiKeyContainer headers)
            throws IOException
    {
        StringBuffer buffer = new StringBuffer();
        Enumeration names = headers.names();
        while (names.hasMoreElements()) {
            String key = (String)names.nextElement();
            if (key == null)
                continue;
            String[] values = headers.get(key);
            if (values == null)
                continue;
            for (int i = 0; i < values.length; i++) {
                String value = values[i];
                if (value != null)
                    buffer.append(key + ": " + value.trim() + "\r\n");
            }
        }
        buffer.append("\r\n");
        writeHeader(buffer.toString());
    }

    public void writeHeader(String header) throws IOException {
        writeHeaderToConn(header);
    }

    /**
     * On the first call fetches each ISAPI header through getHeaderValue so non-empty ones are in
     * the cache; the enumeration covers every cached key, including "URI".
     */
    public Enumeration getHeaderNames() {
        if (!this.headerNamesCalled) {
            this.headerNamesCalled = true;
            for (int i = 0; i < ISAPI_HEADERS.length; i++) {
                String headerName = ISAPI_HEADERS[i];
                String value = getHeaderValue(headerName);
                if ((value != null) && (!value.equals(""))) {
                    this.headers.put(headerName, value);
                }
            }
        }
        return this.headers.keys();
    }

    public String getScheme()
    {
        // Only a SERVER_PORT_SECURE value of exactly "1" gives "https".
        if ((getHeaderValue("SERVER_PORT_SECURE") != null) && (getHeaderValue("SERVER_PORT_SECURE").equals("1")))
        {
            return "https";
        }

        return "http";
    }

    /**
     * For POST or PUT requests the body, returns the shared input stream itself, so body bytes are
     * read from the same stream later replies arrive on; other methods get an empty stream.
     */
    public InputStream readPostData()
            throws IOException
    {
        String method = getHeaderValue("REQUEST_METHOD");
        if ((method.equals("POST")) || (method.equals("PUT")))
        {
            this.connOut.writeInt(PROXY_GET_POSTDATA);
            this.connOut.flush();
            return this.connIn;
        }
        return new ByteArrayInputStream(new byte[0]);
    }

    /**
     * Maps whitespace-only strings to null and passes everything else, including null, through.
     */
    private String emptyToNull(String value)
    {
        if (value == null)
        {
            return value;
        }
        if (value.trim().equals(""))
        {
            return null;
        }
        return value;
    }

    private byte[] getBytes(String s) {
        return JRunUtils.getBytes(s);
    }

    // Parses "name: value\r\n" pairs; stops at the first entry without a trailing '\r'.
    private void parseHeaders(Hashtable headers, String headerString)
    {
        if ((headerString == null) || (headers == null)) {
            return;
        }
        int start = 0;
        int index;
        int end;
        // "A: 1\r\nB: 2\r\n" gives A="1" and B="2": index+2 skips the colon and one space, and
        // end+2 skips the "\r\n".
        while ((index = headerString.indexOf(':', start)) != -1) {
            String name = headerString.substring(start, index);
            index += 2;
            if ((end = headerString.indexOf('\r', index)) == -1) {
                return;
            }
            headers.put(name, headerString.substring(index, end));
            start = end + 2;
        }
    }

    /**
     * Sends the end-of-request frame and flushes whatever is still buffered; errors are ignored.
     */
    public void finish()
    {
        try
        {
            this.connOut.writeInt(PROXY_FINISH);
            this.connOut.flush();
        } catch (Exception ex) {
        }
    }

    /**
     * A null or blank path is sent as "/"; a failed or blank answer from the peer becomes null.
     */
    public String getRealPath(String path) {
        if ((path == null) || (path.trim().equals(""))) {
            path = "/";
        }
        path = getRealPathFromConn(path);

        return emptyToNull(path);
    }
}
