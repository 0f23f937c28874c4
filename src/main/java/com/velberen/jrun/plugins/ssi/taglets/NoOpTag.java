/*
 * Matches a region between a given start and end pattern and handles it by doing nothing, so the
 * matched text is dropped from the output.
 */
package com.velberen.jrun.plugins.ssi.taglets;

import com.velberen.jrun.plugins.ssi.ITagableData;
import com.velberen.jrun.plugins.ssi.Tagable;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class NoOpTag extends Tagable {

    private char[] startPat;
    private char[] endPat;

    public NoOpTag(String spat, String epat) {
        startPat = new char[spat.length()];
        spat.getChars(0, startPat.length, startPat, 0);
        endPat = new char[epat.length()];
        epat.getChars(0, endPat.length, endPat, 0);
    }


    public char[] getStartPattern() {
        return startPat;
    }


    /**
     * Writes nothing; TagableHandler has already moved its text position past the tag, so none of
     * the tag's text reaches the response.
     */
    public void handleTag(ITagableData tagabledata, Servlet s, HttpServletRequest r, HttpServletResponse response)
    throws ServletException, IOException {
    }


    public char[] getEndPattern() {
        return endPat;
    }


}
