package com.velberen.jrunwebstar;

import com.velberen.html.HTMLTools;
import com.velberen.jrun.JRunChainedConnection;
import com.velberen.jrun.JRunGeneric;
import com.velberen.jrun.JRunNativeInterface;
import com.velberen.jrun.JRunServletRequest;
import com.velberen.jrun.JRunServletResponse;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class JRunWebStar extends JRunGeneric implements JRunNativeInterface
{

    /**
     * Holds the single instance created by Initialize. HandleConnection, HandleSSI, DestroyAll and
     * MapRequest use it without a null check, so Initialize must run first.
     */
    private static JRunWebStar jrunWebStar;

    public static void Initialize()
    {
        try
        {
            jrunWebStar = new JRunWebStar();
            jrunWebStar.init(jrunWebStar.getPropertiesDirectory());

        }
        catch (Exception e)
        {
            // The field is assigned before init, so if init throws the uninitialised instance
            // still serves later calls; the failure is only printed.
            System.err.println("JRunWebStar.Initialize() error: " + e.toString());
        }

    }


    public static int HandleConnection(int jrunCommandPtr ) {
        jrunWebStar.handleConnection(new JRunWebStarConnection(jrunCommandPtr));
        // Always returns 0, whatever handleConnection did.
        return 0;
    }
    //=====================================================
    /** Returns the folder where the configuration files are located.
     */
    public String getPropertiesDirectory()
    {
         return "./JRun/properties";
    }
    /** Handles a server side include request for a servlet, This makes calls to the runServlet
     * method similiar to normal.
     */
    public static String HandleSSI( String ssitag, int jrunCommandPtr )
    {
        //
        // Check for the servlet name in the ssitag input param
        // Save off any &param value pairs found after it as well
        // Pass a new JRunServletResponse in, after we execute the servlet, grab the text
        // and return it.
        //
        Hashtable ssiinfo = new Hashtable();
        Hashtable ssidata = new Hashtable();

        HTMLTools.parseValues(ssiinfo, ssitag, "&", '=', false);

        Hashtable params = null;

        Vector tagBody = (Vector) ssiinfo.get("tagbody");

        if ( tagBody == null)
        {
            return "No servlet name found, be sure to use 'code' or 'CODE' in the &lt;SERVLET&gt; tag.";
        }
        //
        // Parse the servlet name and other &param pairs found in the SERVLET tag
        //
        HTMLTools.parseValues(ssidata, (String) tagBody.elementAt(0), "&", '=', false );
        //
        // Parse any PARAM tags found inside of the SERVLET tag.
        //
        Vector textBody = (Vector) ssiinfo.get("textbody");
        if ( textBody != null)
            params = parseParams((String) textBody.elementAt(0));
        //
        // Find the servlet code parameter value, search for code or CODE before you give up.
        //
        Vector servletNameVector = (Vector) ssidata.get("code");
        if (servletNameVector == null)
            servletNameVector = (Vector) ssidata.get("CODE");
        if (servletNameVector == null)
        {
            return"No servlet name found, be sure to use 'code' or 'CODE' in the &lt;SERVLET&gt; tag.";
        }

        String servletName = (String) servletNameVector.elementAt(0);

        // Strips at most one quote at each end, so "\"Foo\"" becomes Foo.
        if ( servletName.startsWith("\"") )
            servletName = servletName.substring(1);
        if ( servletName.endsWith("\"") )
            servletName = servletName.substring(0,servletName.length()-1);

        JRunWebStarConnection conn = new JRunWebStarConnection( jrunCommandPtr );
        JRunServletRequest servletRequest = new JRunServletRequest( conn );
        JRunChainedConnection jrCon = new JRunChainedConnection( servletRequest );
        JRunServletResponse servletResponse = new JRunServletResponse( jrCon );

        //
        // These parameters are added to the servlet request, but only while the SSI servlet is being called.
        // The original request parameters are restored afterwards.
        //
        Hashtable savedParams = null;

        if ( params != null )
        {
            // Snapshot of the request's parameters before the PARAM values are layered over them.
            // Later PARAM values replace existing names until the restore below.
            savedParams = new Hashtable();

            Hashtable hp = servletRequest.getParameterHashtable();

            for (Enumeration keys = hp.keys(); keys.hasMoreElements();)
            {
                String name = (String)keys.nextElement();
                savedParams.put( name, hp.get(name) );
            }
            for (Enumeration keys = params.keys(); keys.hasMoreElements();)
            {
                String name = (String)keys.nextElement();
                servletRequest.setParameter(name,(String) params.get(name));
            }
        }
        // The restore below runs only if runServlet returns normally.
        jrunWebStar.getRootJRun().runServlet(servletName,servletRequest,servletResponse);
        //
        // Restore the servlet request params.
        //
        if ( savedParams != null )
            servletRequest.setParameterHashtable(savedParams);
        // The servlet's output was collected by the chained connection instead of going to the
        // client, and is returned as the text of the include.
        return new String(jrCon.getOutputData());
    }


    public static void DestroyAll()
    {
        jrunWebStar.destroyAll();
    }


    public static String[] MapRequest(String uri, String prefix, String suffix)
    {
        return jrunWebStar.mapRequest(uri,prefix,suffix);
    }

    /**
     * Splits the decoded body on '<', '>', CR and LF. Each token starting with "param" in any case
     * becomes one entry. Example: PARAM NAME="x" VALUE="1" gives x=1. A repeated name keeps the
     * last value, and a PARAM with no name is stored under "".
     */
    private static Hashtable parseParams(String text)
    {
        Hashtable h = new Hashtable();

        StringTokenizer st = new StringTokenizer(HTMLTools.urlDecode(text),"<>\r\n");

        while ( st.hasMoreTokens() )
        {
            String token = st.nextToken();

            if ( token.toLowerCase().startsWith("param") )
            {
                String value = token.substring(5);
                // Splitting on '=' and space drops spaces inside quoted values. VALUE="a b"
                // arrives as "\"a" and "b\"", which are joined and unquoted to ab.
                StringTokenizer vst = new StringTokenizer(value,"= ");
                String name = "";
                String val = "";
                String target = "";

                while ( vst.hasMoreTokens() )
                {
                    String subtoken = vst.nextToken().trim();

                    // The keywords are matched in any case. Words before the first keyword are
                    // ignored.
                    if ( subtoken.toLowerCase().equals("name") )
                    {
                        target = subtoken.toLowerCase();
                    }
                    else
                    if ( subtoken.toLowerCase().equals("value") )
                    {
                        target = subtoken.toLowerCase();
                    }
                    else
                    {
                        if ( target.equals("name") )
                            name += subtoken;
                        else
                        if ( target.equals("value") )
                            val += subtoken;
                    }
                }

                if ( name.startsWith("\"") )
                    name = name.substring(1);
                if ( name.endsWith("\"") )
                    name = name.substring(0,name.length()-1);
                if ( val.startsWith("\"") )
                    val = val.substring(1);
                if ( val.endsWith("\"") )
                    val = val.substring(0,val.length()-1);

                h.put(name,val);

            }

        }

        return h;
    }


}
