/*
 * Runs servlets named inside <SERVLET ...>...</SERVLET> regions. handleTag tokenizes the region's
 * text, takes the servlet name from the opening tag's code or name attribute, and collects nested
 * PARAM tags into a table of value lists. On the closing tag it calls callServlet, which
 * DynamicTaglet also uses. callServlet adds the given parameters to the request, includes the
 * servlet's output through a request dispatcher, then puts back a copy of the earlier parameters.
 */
package com.velberen.jrun.plugins.ssi.taglets;

import com.velberen.html.HtmlException;
import com.velberen.html.HtmlStreamTokenizer;
import com.velberen.html.HtmlTag;
import com.velberen.jrun.JRunServletRequest;
import com.velberen.jrun.plugins.ssi.ITagableData;
import com.velberen.jrun.plugins.ssi.SSIAbortException;
import com.velberen.jrun.plugins.ssi.Tagable;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.GenericServlet;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletTag extends Tagable {

    private static char startPat[] = {
        '<', 'S', 'E', 'R', 'V', 'L',
        'E', 'T'
    };

    private static char endPat[] = {
        '<', '/', 'S', 'E', 'R', 'V',
        'L', 'E', 'T', '>'
    };


    public static void callServlet(Servlet servlet, String servletName, Hashtable params, HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse)
    throws ServletException, IOException, SSIAbortException {
        // The servlet is reached at /servlet/<name> in the calling servlet's context, so the
        // calling servlet must be a GenericServlet and the request a JRunServletRequest.
        RequestDispatcher requestdispatcher = ((GenericServlet) servlet).getServletContext().getRequestDispatcher("/servlet/" + servletName);

				//save a copy of the current request parameters
				Hashtable reqparams =  ((JRunServletRequest) httpservletrequest).getParameterHashtable();
				// The copy is a new table holding the same keys and value objects, taken before
				// any parameter is set so it reflects the request as it came in.
				Hashtable newreqparams = new Hashtable();
				Enumeration e=reqparams.keys();

				while(e.hasMoreElements()){
 				String k=(String)e.nextElement();
				Object v=reqparams.get(k);
				newreqparams.put(k, v);	
			} //construct new params set

			
			 if (params != null) {
				// Properties supply one string per name; any other table must map each name to a
				// Vector of strings, each of which is passed to setParameter in order.
				if (params instanceof java.util.Properties) {
					java.util.Enumeration keys = params.keys();
						while (keys.hasMoreElements()) {
 						 String key = (String) keys.nextElement();
							((JRunServletRequest) httpservletrequest).setParameter(key, ((java.util.Properties) params).getProperty(key));
						}
				} else	{
					java.util.Enumeration keys = params.keys();
					while(keys.hasMoreElements()) {
						String key = (String)keys.nextElement();
						Vector values = (Vector)params.get(key);
						for(int i = 0; i < values.size(); i++)
							((JRunServletRequest) httpservletrequest).setParameter(key, (String)values.elementAt(i));
					}
				}
			}	// set up the parameters that will be used by the servlet
        requestdispatcher.include(httpservletrequest, httpservletresponse);

				//restore the request parameters saved before calling the servlet
				((JRunServletRequest) httpservletrequest).setParameterHashtable(newreqparams);
    }


    public char[] getStartPattern() {
        return startPat;
    }


    public void handleTag(ITagableData itagabledata, Servlet servlet, HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse)
    throws ServletException, IOException, SSIAbortException {
        HtmlStreamTokenizer htmlstreamtokenizer = new HtmlStreamTokenizer(itagabledata.getInputStream());
        String servletName = null;
        Hashtable params = null;
        boolean inServlet = false;
        // Only tokens of type TT_TAG are handled. Every other token is dropped without output, and a
        // tag that fails to parse is skipped.
        do {
            if(htmlstreamtokenizer.NextToken() == HtmlStreamTokenizer.TT_EOF)
                break;
            switch(htmlstreamtokenizer.GetTokenType()) {
            case HtmlStreamTokenizer.TT_TAG:
                try {
                    HtmlTag htmltag = HtmlTag.ParseTag(htmlstreamtokenizer.GetStringValue());
                    if(htmltag.GetTagType() == HtmlTag.T_SERVLET) {
                        if(htmltag.toString().equalsIgnoreCase("</servlet>")) {
                            // A block with neither code nor name runs nothing, and inServlet
                            // is cleared either way.
                            if(servletName != null)
                                callServlet(servlet, servletName, params, httpservletrequest, httpservletresponse);
                            inServlet = false;
                        } else {
                            // Each opening servlet tag starts a fresh parameter table, so params
                            // from an earlier block are not carried over; code takes precedence
                            // over name.
                            params = new Hashtable();
                            inServlet = true;
                            servletName = htmltag.GetParam("code");
                            if(servletName == null)
                                servletName = htmltag.GetParam("name");
                        }
                    } else
                    if(htmltag.GetTagType() == HtmlTag.T_PARAM && inServlet) {
                        String name = htmltag.GetParam("name");
                        String value = htmltag.GetParam("value");
                        if(name != null) {
                            Vector v = (Vector)params.get(name);
                            if(v == null) {
                                v = new Vector();
                                params.put(name, v);
                            }
                            v.addElement(value);
                        }
                    } else {
                        // Any other tag, including a PARAM outside a block, is echoed to the
                        // response as its parsed text.
                        httpservletresponse.getWriter().print(htmltag.toString());
                    }
                } catch(HtmlException htmlexception) { }
                break;
            }
        } while(true);
    }


    public char[] getEndPattern() {
        return endPat;
    }


}
