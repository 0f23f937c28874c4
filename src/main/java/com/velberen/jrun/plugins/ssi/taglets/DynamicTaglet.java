/*
 * Maps a named tag to a servlet. A matched region has its parameters passed to the servlet as
 * request parameters and its body stored as a request attribute, and the servlet is then run
 * through ServletTag.callServlet. Patterns are built once in the constructor from the tag name.
 */
package com.velberen.jrun.plugins.ssi.taglets;

import com.velberen.jrun.JRunServletRequest;
import com.velberen.jrun.plugins.ssi.ITagableData;
import com.velberen.jrun.plugins.ssi.SSIAbortException;
import com.velberen.jrun.plugins.ssi.SSITaglet;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DynamicTaglet extends SSITaglet {

    private String tagname;
    private String m_attributeKey;
    private String servletname;

    public char startPat[];
    public char endPat[];


    /**
     * For tag "foo" the patterns are "<foo" and "</foo>", and the body is stored under
     * "taglet.body.foo". Only tagname is trimmed and lowercased.
     */
    public DynamicTaglet(String tag, String servletname) {
        tagname = tag.trim().toLowerCase();
        String startText = "<" + tag;
        String endText = "</" + tag + ">";
        startPat = new char[startText.length()];
        startText.getChars(0, startPat.length, startPat, 0);
        endPat = new char[endText.length()];
        endText.getChars(0, endPat.length, endPat, 0);
        this.servletname = servletname;
        m_attributeKey = "taglet.body." + tag;
    }


    public char[] getStartPattern() {
        return startPat;
    }


    public void handleTag(ITagableData iadata, Servlet servlet, HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse)
    throws ServletException, IOException, SSIAbortException {
        // Parameter names are lowercased, so names differing only in case collapse to one entry
        // and the later one in enumeration order wins.
        java.util.Properties properties = copyTagParams(iadata);
        String body = iadata.getTagBody();
        ((JRunServletRequest) httpservletrequest).setAttribute(m_attributeKey, body);
        // A Properties table makes callServlet set one value per name.
        ServletTag.callServlet(servlet, servletname, properties, httpservletrequest, httpservletresponse);
    }


    private static java.util.Properties copyTagParams(ITagableData tagabledata) {
        java.util.Properties properties = new java.util.Properties();
        java.util.Enumeration enumParamNames = tagabledata.getParameterNames();
        while(enumParamNames.hasMoreElements()) {
            String key = (String)enumParamNames.nextElement();
            String value = tagabledata.getParameter(key);
            properties.put(key.toLowerCase(), value);
        }
        return properties;
    }


    public char[] getEndPattern() {
        return endPat;
    }


}
