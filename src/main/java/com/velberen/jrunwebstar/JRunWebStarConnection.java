/*
 * Adapts a native server request, identified by an int handle, to the JRunConnection interface,
 * with header lookup, post data and client output all going through native methods keyed by
 * commandPtr. The constructor reads the native URI, turns colons into slashes, drops a trailing
 * ".servlet", and has JRunWebStar.MapRequest split it into servlet path and path info, so it
 * relies on the static instance that JRunWebStar.Initialize sets up. getHeaderValue answers the
 * servlet-related names from those mapped fields and sends the rest to the native lookup.
 */
package com.velberen.jrunwebstar;

import com.velberen.jrun.JRunConnection;
import com.velberen.util.MultiKeyContainer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class JRunWebStarConnection implements JRunConnection
{
    /**
     * Cache of header name to value, null until getHeaderNames first builds it.
     */
    private Hashtable headers;
    /**
     * Native handle for this request, passed to every native call.
     */
    private int commandPtr;
    private String jrunServlet;
    private String servletPath;
    private String pathInfo;
    //
    // Constants
    //
    private static Hashtable mimemappings = new Hashtable();
    /**
     * Names that getHeaderNames probes, in underscore form; getHeaderValue answers some locally
     * and hyphenates the rest for the native lookup.
     */
    private static String[] WSAPI_HEADERS =
    {
        "AUTH_TYPE",
        "AUTH_PASS",
        "AUTH_USER",
        "CONTENT_LENGTH",
        "CONTENT_TYPE",
        "COOKIE",
        "PATH_INFO",
        "PATH_TRANSLATED",
        "QUERY_STRING",
        "REMOTE_ADDR",
        "REMOTE_HOST",
        "REQUEST_METHOD",
        "REMOTE_USER",
        "SCRIPT_NAME",
        "SERVER_NAME",
        "SERVER_PORT",
        "SERVER_PROTOCOL",
        "SERVER_SOFTWARE",
        "ACCEPT_ENCODING",
        "ACCEPT_LANGUAGE",
        "ACCEPT_CHARSET",
        "ACCEPT",
        "CONNECTION",
        "KEEP_ALIVE",
        "HOST",
        "REFERER",
        "PRAGMA",
        "JRUN_MAPTYPE",
        "JRUN_MAP",
        "JRUN_SERVLET",
        "JRUN_REQUEST"
    };


    //
    // Implement JRunConnection Interface
    //
    public void writeStatus(int sc, String msg) throws IOException
    {
        // For example, writeStatus(404, "Not Found") reports 404 natively, then sends "HTTP/1.0
        // 404 Not Found\r\n".
        String status = "HTTP/1.0 " + sc + " " + msg + "\r\n";
        writeStatus(commandPtr,sc);
        writeClient(commandPtr,status);
    }

    public void writeStatus(String status)
    {
        // Expects "protocol code reason" with a space after the code, so "HTTP/1.0 200 OK" gives
        // "200 OK" and then code "200".
        String codeAndReason = status.substring(status.indexOf(" ") + 1);
        String code = codeAndReason.substring(0,codeAndReason.indexOf(" "));
        writeStatus(commandPtr,Integer.parseInt(code));
        writeClient(commandPtr,status);
    }

    public native void writeStatus( int jrunCommandPtr, int statusCode );

    /**
     * Turns blank or whitespace-only values into null so callers test only for null.
     */
    private String emptyToNull( String value )
    {
        if ( value == null ) return value;
        if ( value.trim().equals("") ) return null;
        return value;
    }

    public String getHeaderValue( String name )
    {
        // Accepts either form, so "content-type" becomes CONTENT_TYPE. The last step turns it back into
        // CONTENT-TYPE for the native lookup.
        name = name.toUpperCase().replace('-','_');
        if ( name.equals("JRUN_SERVLET") )
        {
            return jrunServlet;
        }

        if ( name.equals("SCRIPT_NAME") )
        {
            return servletPath;
        }

        if ( name.equals("PATH_INFO") )
        {
            return pathInfo;
        }

        // This branch also stores "" in pathInfo, so later PATH_INFO lookups on this connection
        // return "" instead of null.
        if ( name.equals("URI") )
        {
            //
            // The URI is the servlet path and the path info.
            //
            if ( pathInfo == null ) pathInfo = "";

            return servletPath + pathInfo;
        }

        if ( name.equals("PATH_TRANSLATED") )
        {
            // Null if the server gives no path-translated value. Colons become slashes, as in
            // the URI.
            String pt = getHeaderValue(commandPtr,"PATH-TRANSLATED");
            // Path info comes from the mapped field, so with pt "docs:root" and pi "/a" the result
            // is "/docs/root/a".
            String pi = getHeaderValue("PATH_INFO");

            if ( pt == null )
                return null;
            else if ( pi == null )
                return "/" + pt.replace(':','/');
            else
                return "/" + pt.replace(':','/') + pi.replace(':','/');
        }

        // Only names not answered above reach here, e.g. CONTENT_TYPE becomes CONTENT-TYPE.
        name = name.replace('_','-');
        //
        // Invoked native wrapper function
        //
        return emptyToNull(getHeaderValue(commandPtr,name));

    }

    public native String getHeaderValue( int jrunCommandPtr, String name );

    public JRunWebStarConnection( int jrunCommandPtr )
    {
        commandPtr = jrunCommandPtr;
        headers = null;

        // For example "/servlet:Hello.servlet" becomes "/servlet/Hello", since ".servlet" is 8
        // characters.
        String uri = getHeaderValue(jrunCommandPtr,"URI");
        uri = uri.replace(':','/');
        if ( uri.endsWith(".servlet") )
            uri = uri.substring(0,uri.length()-8);

        remapURI(uri);
    }

    public void remapURI(String uri)
    {
        // Index 1 is the match type, 2 the matched pattern, 3 the servlet name. If no type below
        // matches, servletPath and pathInfo are left as they were (null on a new connection).
        String[] matchresults = JRunWebStar.MapRequest(uri,"","");

        jrunServlet = matchresults[3];

        String type = matchresults[1];
        String data = matchresults[2];
        String servletName = matchresults[3];

        if (type.equals("prefix"))
        {
            servletPath = data;

            // With data "/servlet" and uri "/servlet/x/y", pathInfo is "/x/y"; a uri equal to the
            // prefix gives null.
            if ( uri.length() > servletPath.length() )
                pathInfo = uri.substring(servletPath.length());
            else
                pathInfo = null;
        }
        else
        if (type.equals("prefix-root"))
        {
            // The servlet name is part of the path here, so data "/servlet" and name "Hello" give
            // "/servlet/Hello", and uri "/servlet/Hello/extra" leaves pathInfo "/extra".
            servletPath = data + "/" + servletName;

            if ( uri.length() > servletPath.length() )
                pathInfo = uri.substring(servletPath.length());
            else
                pathInfo = null;
        }
        else
        if (type.equals("suffix"))
        {
            // A pattern such as "*.jsp" becomes ".jsp"; for uri "/a/b.jsp/more" index is 4, giving
            // servletPath "/a/b.jsp" and pathInfo "/more".
            if ( data.startsWith("*") )
                data = data.substring(1);

            int index = uri.indexOf(data);

            if ( (index + data.length()) < uri.length() )
            {
                servletPath = uri.substring(0,index+data.length());
                pathInfo = uri.substring(index+data.length());
            }
            else
            {
                servletPath = uri;
                pathInfo = null;
            }
        }


    }

    public void writeClient( byte[] output, long start, long length ) throws IOException
    {
        // This String constructor takes (bytes, high byte, offset, count). start is the offset and
        // length the count, and each byte becomes one char.
        writeClient(commandPtr,new String(output,0,(int)start,(int)length));
    }

    public native void writeClient( int jrunCommandPtr, String outputValue );

    /**
     * Writes one "name: value" line per value, repeating multi-valued names, and a blank line to
     * end the header block.
     */
    public void writeHeader(MultiKeyContainer headers) throws IOException
    {
        StringBuffer sb = new StringBuffer();

        Enumeration e = headers.names();

        while ( e.hasMoreElements() )
        {
            String key = (String) e.nextElement();

            String[] values = headers.get(key);

            for (int i=0;i < values.length; i++)
            {
                sb.append(key + ": " + values[i] + "\r\n");
            }


        }

        sb.append("\r\n");


        writeHeader(sb.toString());

    }

    public void writeHeader( String header )
    {
        writeClient(commandPtr,header);
    }

    public Enumeration getHeaderNames()
    {
        // Built on the first call and reused by later calls.
        if ( headers == null )
        {

            headers = new Hashtable(WSAPI_HEADERS.length);

            for (int i=0;i < WSAPI_HEADERS.length; i++)
            {
                String key = WSAPI_HEADERS[i];
                String v = getHeaderValue(key);

                // Also drops empty strings, which the locally answered names can still hold, such
                // as PATH_INFO after a URI lookup.
                if ( v != null && v.equals("") == false )
                {
                    headers.put( key, v);
                }
            }
        }

    	return headers.keys();
    }

    public String getScheme()
    {
        // "HTTP/1.1" yields "http", and a missing protocol defaults to "http".
        String value = getHeaderValue("SERVER_PROTOCOL");
        if ( value == null ) return "http";
        if ( value.indexOf("/") != -1 )
        {
            value = value.substring(0,value.indexOf("/"));
        }
    	return value.toLowerCase();
    }

    public InputStream readPostData() throws IOException
    {
        // The native call returns the whole body at once, which is then wrapped as a stream.
        return new ByteArrayInputStream(readPostData(commandPtr));
    }

    public native byte[] readPostData( int jrunCommandPtr ) throws IOException;

    public void finish()
    {
    }

    public String getRealPath( String virtualPath )
    {
        // For example "/img:logo.gif" becomes "img/logo.gif" before it is joined to
        // PATH_TRANSLATED with the platform separator.
        virtualPath = virtualPath.replace(':','/');
        if ( virtualPath.startsWith("/") )
            virtualPath = virtualPath.substring(1);

        String pt = getHeaderValue("PATH_TRANSLATED");
        // without a path-translated value there is no real path
        if ( pt == null ) return null;

        return pt + File.separator + virtualPath;
    }

}
