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

/**
 * Scans a char buffer for registered tagables, passes the text between tags to handleDefaultOutput
 * and each complete tag span to its tagable, counting lines from 1.
 */
public abstract class TagableHandler {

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



    public void setDataSource(File f, String s) throws IOException {
        m_data = readChars(f, s);
    }


    public void setDataSource(char ac[]) {
        m_data = ac;
    }


    public abstract void handleDefaultOutput(char ac[], int i, int j) throws IOException;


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

    public void setTagables(Vector vtaglets) {
        m_tagables = vtaglets;
    }


    public void handleData(Servlet s, HttpServletRequest r, HttpServletResponse response)
    throws ServletException, IOException, SSIAbortException {


        if(null == m_data) {
            return;
        }

        // i is the scan index, j the nesting depth of the open tag, j1 where that tag began and i1
        // where unflushed plain text begins.
        int i = 0;
        int j = 0;
        int k = -1;
        int l = 0;
        int i1 = 0;
        int j1 = 0;
        Tagable ttag = null;
        int sizearray = m_tagables.size();
        Tagable[] tarray = new Tagable[sizearray];
        m_tagables.copyInto(tarray);

        for(; i < m_data.length; i++) {
            // While a tag is open, only its own start pattern is checked, so other tagables inside
            // a body are not matched. An empty tagable list matches nothing.
            for(int k1 = 0; k1 < (j > 0 ? 1 : sizearray); k1++) {

                if(j == 0) {
                    ttag = tarray[k1];
                }

                char[] start = ttag.getStartPattern();
                char c;

                // The first character must match exactly. charArrayCompare then checks the whole
                // pattern ignoring case.
                if((c = m_data[i]) != start[0] || !charArrayCompare(m_data, i, start, 0, start.length)) {
                    continue;
                }

                if(j == 0) {
                    j1 = i;
                    // Flushes the plain text before the tag and advances the line count, so the
                    // tag receives the line it starts on.
                    handleDefaultOutput(m_data, i1, j1 - i1);
                    m_currentHandledPosition += CountLines(m_data, i1, j1 - i1);
                    i1 = j1;
                }

                // When the start and end patterns are equal, the depth stays at 1. Otherwise every
                // repeated start would only deepen and never close.
                if(start.length == ttag.getEndPattern().length && charArrayCompare(start, 0, ttag.getEndPattern(), 0, ttag.getEndPattern().length)) {
                    j = 1;
                } else {
                    j++;
                }
                break;
            }

            if(j <= 0) {
                continue;
            }

            boolean flag = false;
            char[] end = null;
            char[] eend = ttag.getEndPattern();
            char[] seend = ttag.getSecondaryEndPattern();
            char c1 = m_data[i];
            if(c1 == eend[0]) {
                end = eend;
                flag = true;
            } else if(seend != null && c1 == seend[0]) {
                end = seend;
                flag = true;
            }

            // i != j1 keeps a tag whose end equals its start from closing on its own start text.
            if(flag && charArrayCompare(m_data, i, end, 0, end.length) && i != j1 && --j == 0) {
                int l1 = i + end.length - j1;
                i1 = i + end.length;
                String s1 = new String(m_data, j1, l1);
                String s2 = new String(ttag.getStartPattern());
                String s3 = new String(end);
                try {
                    int i2 = CountLines(m_data, j1, l1);
                    ttag.handleTag(new TagableData(s1, s2, s3, m_currentHandledPosition), s, r, response);
                    m_currentHandledPosition += i2;
                    j1 = -1;
                } catch(HtmlException htmlexception) {
                    // Reports the line where the failing tag starts, because the count advances
                    // only after handleTag succeeds.
                    throw new JRunParseException("Error parsing Tagable: " + s1, m_currentHandledPosition);
                }
            }
        }

        // Text after the last closed tag is flushed once the scan reaches the end.
        if(i1 < i) {
            handleDefaultOutput(m_data, i1, i - i1);
        }
    }


    public static char[] readChars(File f, String s) throws IOException {
        return readChars(new FileInputStream(f), s);
    }


    /**
     * A null charset name uses the platform default. The reader is closed on both paths and a
     * close failure is ignored, but a read failure is rethrown.
     */
    public static char[] readChars(InputStream is, String s) throws IOException {
        Object reader = null;
        if(s == null) {
            reader = new BufferedReader(new InputStreamReader(is));
        } else {
            reader = new BufferedReader(new InputStreamReader(is, s));
        }

        StringBuffer stringbuffer = new StringBuffer();
        try {
            char[] ac = new char[512];
            int i = 0;
            while((i = ((Reader) (reader)).read(ac)) != -1) {
                stringbuffer.append(ac, 0, i);
            }
            try {
                ((Reader) (reader)).close();
            } catch(IOException ioexception) {}
        } catch(IOException ioexception1) {
            try {
                ((Reader) (reader)).close();
            } catch(IOException ioexception2) {}
            throw ioexception1;
        }

        return stringbuffer.toString().toCharArray();
    }


    public static char[] readChars(InputStream is) throws IOException {
        return readChars(is, null);
    }


    /**
     * Counts '\n' in ac[i, i+j), so "a\nb\n" gives 2.
     */
    private static int CountLines(char ac[], int i, int j) {
        int k = 0;
        for(int l = i; l < i + j; l++) {
            if(ac[l] == '\n') {
                k++;
            }
        }

        return k;
    }


    /**
     * Compares k chars of ac from i with ac1 from j, ignoring case. For i=10, j=0, k=3, l is -10,
     * pairing ac[10..12] with ac1[0..2].
     */
    private static final boolean charArrayCompare(char[] ac, int i, char[] ac1, int j, int k) {
        int l = j - i;
        int i1 = k + i;

        // a pattern running past the end of the data cannot match
        if(i1 > ac.length) {
            return false;
        }

        for(int j1 = i; j1 < i1; j1++) {
            if(Character.toUpperCase(ac[j1]) != Character.toUpperCase(ac1[j1 + l])) {
                return false;
            }
        }

        return true;
    }


    public void addTagable(Tagable tag) {
        m_tagables.addElement(tag);
    }
}
