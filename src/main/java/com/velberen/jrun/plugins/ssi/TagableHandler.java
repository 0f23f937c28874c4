/*
 * Scans a character buffer for registered tag patterns. Plain text goes to the subclass's
 * handleDefaultOutput, and each whole tag region goes to the matching Tagable's handleTag. Data is
 * set first, as chars or read from a file. handleData then walks it once, tracking how deeply the
 * current tag is nested and a running line number that is handed to each tag. Only reset and the
 * constructor put that line counter back to 1.
 */
package com.velberen.jrun.plugins.ssi;

import com.velberen.html.HtmlException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class TagableHandler {

    /**
     * Line of the next unhandled text; it grows by the newlines in the text before each tag and in
     * each handled tag.
     */
    private int m_currentHandledPosition;
    private char[] m_data;
    private Vector m_tagables;

    //The starting line position for handling tagables
    private static final int init_line_position = 1;


    protected int getCurrentHandledPosition() {
        return m_currentHandledPosition;
    }


    protected void setCurrentHandledPosition(int i) {
        m_currentHandledPosition = i;
    }



    public void setDataSource(File f, String charsetName) throws IOException {
        m_data = readChars(f, charsetName);
    }


    public void setDataSource(char data[]) {
        m_data = data;
    }


    public abstract void handleDefaultOutput(char data[], int offset, int length) throws IOException;


    public void reset() {
        m_tagables = new Vector();
        m_data = null;
        m_currentHandledPosition = init_line_position;
    }


    public TagableHandler() {
        m_tagables = new Vector();
        m_currentHandledPosition = init_line_position;
    }


    protected Vector getTagables() {
        return m_tagables;
    }

    /**
     * Keeps the given Vector itself, so later addTagable calls add to the caller's Vector.
     */
    public void setTagables(Vector vtaglets) {
        m_tagables = vtaglets;
    }


    /**
     * Does nothing when no data is set. A tag left open at the end of the data is never handled;
     * its text goes out as plain output with the trailing run.
     */
    public void handleData(Servlet servlet, HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException, SSIAbortException {


        if(null == m_data) {
            return;
        }

        int i = 0;
        int depth = 0;
        int textStart = 0;
        int tagStart = 0;
        Tagable ttag = null;
        // Snapshot of the tagables, so this pass uses the set as it stood when handleData began;
        // at each position outside a tag, the first match in list order wins.
        int sizearray = m_tagables.size();
        Tagable[] tarray = new Tagable[sizearray];
        m_tagables.copyInto(tarray);

        for(; i < m_data.length; i++) {
            // Inside a tag only the current tag is checked, to count nested occurrences of its own
            // start pattern.
            for(int k = 0; k < (depth > 0 ? 1 : sizearray); k++) {

                if(depth == 0) {
                    ttag = tarray[k];
                }

                char[] start = ttag.getStartPattern();

                // The first-character test is case-sensitive while charArrayCompare ignores case,
                // so a pattern's first char must match exactly.
                if(m_data[i] != start[0] || !charArrayCompare(m_data, i, start, 0, start.length)) {
                    continue;
                }

                // The text since the last tag is flushed and its newlines counted, so the tag gets
                // the line its start is on; e.g. text "a\nb" before it moves the line from 1 to 2.
                if(depth == 0) {
                    tagStart = i;
                    handleDefaultOutput(m_data, textStart, tagStart - textStart);
                    m_currentHandledPosition += CountLines(m_data, textStart, tagStart - textStart);
                    textStart = tagStart;
                }

                // Equal start and end patterns cannot nest, so depth is pinned at 1 and the next
                // occurrence closes the tag; otherwise each nested start raises depth.
                if(start.length == ttag.getEndPattern().length && charArrayCompare(start, 0, ttag.getEndPattern(), 0, ttag.getEndPattern().length)) {
                    depth = 1;
                } else {
                    depth++;
                }
                break;
            }

            if(depth <= 0) {
                continue;
            }

            boolean endCandidate = false;
            char[] end = null;
            char[] eend = ttag.getEndPattern();
            char[] seend = ttag.getSecondaryEndPattern();
            char c1 = m_data[i];
            if(c1 == eend[0]) {
                end = eend;
                endCandidate = true;
            } else if(seend != null && c1 == seend[0]) {
                end = seend;
                endCandidate = true;
            }

            // i != tagStart keeps a tag whose end equals its start from closing on its own start text.
            if(endCandidate && charArrayCompare(m_data, i, end, 0, end.length) && i != tagStart && --depth == 0) {
                // Only the outermost end closes the tag; e.g. tagStart 10 and "-->" found at 30
                // give a 23-char tag, and plain text resumes at 33.
                int tagLength = i + end.length - tagStart;
                textStart = i + end.length;
                String tagText = new String(m_data, tagStart, tagLength);
                String startText = new String(ttag.getStartPattern());
                String endText = new String(end);
                try {
                    // Lines are counted before handleTag but added after it, so the tag receives
                    // its starting line.
                    int tagLines = CountLines(m_data, tagStart, tagLength);
                    ttag.handleTag(new TagableData(tagText, startText, endText, m_currentHandledPosition), servlet, request, response);
                    m_currentHandledPosition += tagLines;
                    tagStart = -1;
                } catch(HtmlException htmlexception) {
                    // Only HtmlException is converted, carrying the tag's starting line; other
                    // exceptions from handleTag propagate as thrown.
                    throw new JRunParseException("Error parsing Tagable: " + tagText, m_currentHandledPosition);
                }
            }
        }

        if(textStart < i) {
            handleDefaultOutput(m_data, textStart, i - textStart);
        }
    }


    public static char[] readChars(File f, String charsetName) throws IOException {
        return readChars(new FileInputStream(f), charsetName);
    }


    /**
     * Reads to end of stream in 512-char chunks, using the platform default encoding when
     * charsetName is null; the reader is closed after success or a read error, close failures are
     * ignored, and the read error is rethrown.
     */
    public static char[] readChars(InputStream is, String charsetName) throws IOException {
        Reader reader = null;
        if(charsetName == null) {
            reader = new BufferedReader(new InputStreamReader(is));
        } else {
            reader = new BufferedReader(new InputStreamReader(is, charsetName));
        }

        StringBuffer stringbuffer = new StringBuffer();
        try {
            char[] ac = new char[512];
            int i = 0;
            while((i = reader.read(ac)) != -1) {
                stringbuffer.append(ac, 0, i);
            }
            try {
                reader.close();
            } catch(IOException ioexception) {}
        } catch(IOException ioexception1) {
            try {
                reader.close();
            } catch(IOException ioexception2) {}
            throw ioexception1;
        }

        return stringbuffer.toString().toCharArray();
    }


    public static char[] readChars(InputStream is) throws IOException {
        return readChars(is, null);
    }


    /**
     * Counts '\n' in data[offset, offset+length), so "a\nb\n" gives 2.
     */
    private static int CountLines(char data[], int offset, int length) {
        int count = 0;
        for(int i = offset; i < offset + length; i++) {
            if(data[i] == '\n') {
                count++;
            }
        }

        return count;
    }


    /**
     * Compares length chars of data from offset with pattern from patternOffset, ignoring case.
     */
    private static final boolean charArrayCompare(char[] data, int offset, char[] pattern, int patternOffset, int length) {
        int shift = patternOffset - offset;
        int end = length + offset;

        // a pattern running past the end of the data cannot match
        if(end > data.length) {
            return false;
        }

        for(int i = offset; i < end; i++) {
            if(Character.toUpperCase(data[i]) != Character.toUpperCase(pattern[i + shift])) {
                return false;
            }
        }

        return true;
    }


    public void addTagable(Tagable tag) {
        m_tagables.addElement(tag);
    }
}
