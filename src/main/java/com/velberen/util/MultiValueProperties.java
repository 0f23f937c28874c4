/*
 * Reads and writes a properties-style text format in which a key may appear many times, keeping
 * every value for a key in the order it was added instead of only the last one. load parses each
 * logical line through loadProperty and unescape into table and keys. It also stores the comment
 * and blank lines that came before each entry in comment_blocks, keyed by key and value joined
 * together. store walks keys and writes each value as its own key=value line, first printing that
 * entry's saved comment block and running key and value through escape. putProperty and
 * getProperty work on the same table and key list, so values added in code are written by store as
 * well.
 */
package com.velberen.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class MultiValueProperties {
    /**
     * Maps each key to a Vector of its values in the order they were added; equal values for one
     * key are all kept.
     */
    private Hashtable table = new Hashtable();
    /**
     * Keys in the order load or putProperty first met them, each key once. Store walks only this list, so it
     * decides which keys are written and in what order.
     */
    private Vector keys = new Vector();
    /**
     * Maps key and value joined together, for example "hostlocal" for key "host" and value
     * "local", to the comment and blank lines that came just before that entry in load, each line
     * ended by the platform line separator.
     */
    private Hashtable comment_blocks = new Hashtable();
    
    /**
     * Returns the Vector held in the table itself, so later putProperty or load calls for this key
     * make it longer; the result is null when the key was never added.
     */
    public Vector getProperty(String key){
        return (Vector) table.get(key);
    }
    /**
     * Appends value even when the key already holds an equal one; the first value for a key also
     * adds the key to keys so store will write it.
     */
    public void putProperty(String key, String value){
        Vector values = (Vector) table.get(key);
        if (values == null){
            values = new Vector();
            table.put(key, values);
            keys.addElement(key);
        }
        values.addElement(value);
    }
    
    /**
     * Each value is written on its own line as escaped key, '=', escaped value, so a key with
     * three values gives three lines in the order they were added. The writer is flushed but not
     * closed, so the stream stays open for the caller.
     */
    public void store(OutputStream outStream) {
        String key, value;
        Vector val_list;
        PrintWriter pw = new PrintWriter(outStream);
        Enumeration eKeys = keys.elements();
        while (eKeys.hasMoreElements()) {
            key = (String) eKeys.nextElement();
            val_list = (Vector) table.get(key);
            
            
            // We cannot store a NULL
            if (val_list != null) {
                // loop through vector printing each value...
                Enumeration eValues = val_list.elements();
                while (eValues.hasMoreElements()){
                    value = (String) eValues.nextElement();
                    // The lookup uses the same key+value string that loadProperty returned during
                    // load, so an entry added only through putProperty gets a block only if its
                    // key+value matches one saved by load.
                    String comments = (String) comment_blocks.get(key+value);
                    if (comments != null) {
                        pw.print(comments);
                    }
                    pw.print(escape(key));
                    pw.print('=');
                    pw.println(escape(value));
                }
            }
        }
        pw.flush();
    }
    
    /**
     * Loads the file named by args[0] into both this class and java.util.Properties and prints
     * both outputs with a dashed line between them, so their handling of repeated keys can be
     * compared; an IOException is printed to standard output.
     */
    public static void main(String[] args){
        try {
            FileInputStream fis = new FileInputStream(args[0]);
            MultiValueProperties multi = new MultiValueProperties();
            Properties p = new Properties();
            multi.load(fis);
            fis.close();
            p.load(new FileInputStream(args[0]));
            multi.store(System.out);
            System.out.println("-------");
            p.save(System.out, null);
        } catch (java.io.IOException ie){
            System.out.println(ie);
        }
    }
    
    /**
     * Lines are read with the platform default charset. Comment and blank lines collect in buffer
     * until the next property line, then move into comment so they can be attached to that entry;
     * the same buffer is then reused to join the property's physical lines.
     */
    public void load(InputStream inStream) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(inStream));
        
        String logicalLine, comment;
        String commentKey;
        int start, startBuff, endBuff;
        int physicalLineLength, logicalLineLength;
        StringBuffer buffer = new StringBuffer(100);
        
        int buff_len = 0;
        // Each saved comment line ends with the platform separator rather than the one used in the
        // input, so store writes comment blocks with the platform's line endings.
        String line_separator = System.getProperty("line.separator");
        int sep_len = line_separator.length();
        while ((logicalLine = in.readLine()) != null) {
            comment = null;
            physicalLineLength = logicalLineLength = logicalLine.length();
            // Leading whitespace must be deleted first.
            start = 0;
            while (start < physicalLineLength && whitespace.indexOf(logicalLine.charAt(start)) != -1) {
                ++start;
            }
            
            // If blank line or begins with a comment character, add it to the pending comment block.
            if (start == physicalLineLength
            || logicalLine.charAt(start) == '!'
            || logicalLine.charAt(start) == '#') {
                // A line such as "   # note" counts as a comment because the test looks at the
                // first non-whitespace character; the whole line, leading spaces included, is
                // kept.
                buffer.append(logicalLine + line_separator);
                // buff_len counts the characters in the waiting comment block; any nonzero value
                // means a block is waiting for the next property line.
                buff_len += (physicalLineLength + sep_len);
                continue;
            } else if (whitespace.indexOf(logicalLine.charAt(start)) != -1) {
                // only whitespace on line
                buffer.append(logicalLine + line_separator);
                buff_len += (physicalLineLength + sep_len);
                continue;
            }
            
            if (buff_len != 0) {
                buffer.setLength(buff_len);
                comment = buffer.toString();
            }
            // The buffer must be cleared here because it now gathers the joined property line
            // instead of comments.
            buffer.setLength(0);
            
            // Join continuation lines while the physical line ends with an odd number of
            // backslashes; an even number is escaped backslashes.
            buffer.append(logicalLine.substring(start));
            // A joined line that itself ends so continues further. End of input stops
            // the loop and keeps what was joined. Example: "a=1\" followed by "   2" gives "a=12".
            while (logicalLine != null
                    && (logicalLine.length() - logicalLine.replaceAll("\\\\+$", "").length()) % 2 == 1) {
                // Drop the trailing backslash.
                buffer.setLength(buffer.length() - 1);
                // Reading here moves the same reader the outer loop uses forward, so joined lines
                // are never read again as lines of their own.
                logicalLine = in.readLine();
                if (logicalLine != null) {
                    // ignore leading whitespace on continued line
                    startBuff = 0;
                    endBuff = logicalLine.length();
                    while (startBuff < endBuff && whitespace.indexOf(logicalLine.charAt(startBuff)) != -1) {
                        startBuff++;
                    }
                    buffer.append(logicalLine.substring(startBuff));
                    logicalLineLength += (logicalLine.length() - startBuff);
                }
            }
            
            // loadProperty stores the parsed entry and returns the key plus the unescaped value,
            // which becomes the comment_blocks key; for example "host = local" returns
            // "hostlocal".
            commentKey = loadProperty(buffer.toString(), logicalLineLength);
            // A waiting block goes only to the property right after it, and resetting buff_len
            // makes the next property start with no block.
            if (buff_len != 0) {
                comment_blocks.put(commentKey, comment);
                comment = null;
                buff_len = 0;
            }
            buffer.setLength(0);
        }
    }
    
    
    
    
    /**
     * Converts encoded \\uxxxx and escape characters to unencoded characters.
     */
    private String unescape(String s) {
        // Any other escaped character stands for itself, so "\=" gives "=" and "\\" gives a single
        // backslash.
        StringBuffer sb = new StringBuffer(s.length());
        
        int i = 0;
        while (i < s.length()) {
            
            char c = s.charAt(i++);
            if (c == '\\') {
                
                // Read the escaped character
                c = s.charAt(i++);
                if (c == 'u') {
                    
                    int value = 0;
                    for (int j = 0; j < 4; j++) {
                        
                        c = s.charAt(i++);
                        switch (c) {
                            
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                value = (value << 4) + c - '0';
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                value = (value << 4) + 10 + c - 'a';
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                value = (value << 4) + 10 + c - 'A';
                                break;
                            default:
                                // A non-hex character among the four stops parsing with this
                                // exception, which load does not catch.
                                throw new IllegalArgumentException("Malformed \\uxxxx encoding.");
                        }
                    }
                    
                    // Four hex digits give at most 0xFFFF, so the cast to char loses nothing.
                    sb.append((char) value);
                    continue;
                    
                } else {
                    
                    if (c == 't') c = '\t';
                    else if (c == 'r') c = '\r';
                    else if (c == 'n') c = '\n';
                    else if (c == 'f') c = '\f';
                }
            }
            sb.append(c);
        }
        
        return sb.toString();
    }
    
    /**
     * Characters trimmed from the start of lines and around the separator between key and value.
     */
    private static String whitespace = " \t\n\r\f";
    /**
     * An unescaped occurrence of any of these ends a key, so "a:b", "a=b" and "a b" all give key
     * "a".
     */
    private static String terminators = " \t\n\r:=\f";
    /**
     * Characters that escape marks with a backslash: '#' and '!' would start a comment line if a
     * key began with them, and ':' and '=' would end the key too early.
     */
    private static String escapes = "#!=: ";
    
    /**
     * Splits one joined logical line into key and value, unescapes both, and appends the value
     * under the key, adding a new key to keys.
     */
    private String loadProperty(String logicalLine, int logicalLineLength) {
        String key, data;
        int keyLen, terminatorIndex, valStart, totalLen;
        
        // Look for first white space OR terminator that is NOT escaped
        totalLen = logicalLine.length();
        keyLen = 0;
        while (keyLen < totalLen) {
            char currentChar = logicalLine.charAt(keyLen);
            
            // If it is a backslash, then skip next character (i.e. escape it)
            if (currentChar == '\\') {
                // Stepping over two characters keeps an escaped terminator inside the key: "my\
                // key=v" gives the raw key "my\ key", which unescapes to "my key".
                keyLen += 2;
                continue;
            }
            // If white space or terminator, then stop looking!
            if (terminators.indexOf(currentChar) != -1) break;
            ++keyLen;
        }
        key = unescape(logicalLine.substring(0, keyLen));
        
        // Skip white space and at most one ':' or '=' after the key,
        // together with the white space following it.
        terminatorIndex = keyLen;
        while (terminatorIndex < logicalLine.length() && whitespace
                .indexOf(logicalLine.charAt(terminatorIndex)) != -1) {
            ++terminatorIndex;
        }
        // Only one separator is consumed, so "k==v" gives the value "=v", and "k = " gives an
        // empty value.
        if (terminatorIndex < logicalLine.length()
        && (logicalLine.charAt(terminatorIndex) == ':'
        || logicalLine.charAt(terminatorIndex) == '=')) {
            ++terminatorIndex;
            // Eliminate spaces AFTER terminator character
            while (terminatorIndex < logicalLine.length() && whitespace
                    .indexOf(logicalLine.charAt(terminatorIndex)) != -1) {
                ++terminatorIndex;
            }
        }
        
        // Scan the value to its end, stepping over escaped characters.
        valStart = terminatorIndex;
        // This loop only moves terminatorIndex to the end of the line, so the value is everything
        // after the separator, including trailing whitespace.
        while (terminatorIndex < logicalLine.length()) {
            char currentChar = logicalLine.charAt(terminatorIndex);
            if (currentChar == '\\') {
                ++terminatorIndex;
            }
            ++terminatorIndex;
        }
        data = unescape(logicalLine.substring(valStart, terminatorIndex));
        // A repeated key keeps its first place in keys and only its Vector grows.
        if (!table.containsKey(key)) {
            keys.addElement(key);
            Vector vec = new Vector();
            vec.addElement(data);
            table.put(key, vec);
        } else {
            Vector vec = (Vector) table.get(key);
            vec.addElement(data); // add value to vector...
            table.put(key, vec);
        }
        
        return key + data;
    }
    
    /**
     * Masking with 0xF turns any int into a valid index into hexDigit, giving an uppercase digit.
     */
    private static char toHex(int nibble) {
        return hexDigit[(nibble & 0xF)];
    }
    
    /** A table of hex digits */
    private static final char[] hexDigit = {
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };
    
    private String escape(String theString) {
        StringBuffer outBuffer = new StringBuffer(theString.length() + 10);
        
        for (int x = 0; x < theString.length(); x++) {
            char aChar = theString.charAt(x);
            
            switch (aChar) {
                // Every space is escaped, not only leading ones, because an unescaped space would
                // end a key and a leading space in a value would be trimmed by load.
                case ' ':
                    outBuffer.append('\\');
                    outBuffer.append(' ');
                    break;
                case '\\':
                    outBuffer.append('\\');
                    outBuffer.append('\\');
                    break;
                case '\t':
                    outBuffer.append('\\');
                    outBuffer.append('t');
                    break;
                case '\n':
                    outBuffer.append('\\');
                    outBuffer.append('n');
                    break;
                case '\r':
                    outBuffer.append('\\');
                    outBuffer.append('r');
                    break;
                default:
                    if (aChar < 0x0014 || aChar > 0x007f) {
                        outBuffer.append('\\');
                        outBuffer.append('u');
                        outBuffer.append(toHex((aChar >> 12) & 0xF));
                        outBuffer.append(toHex((aChar >> 8) & 0xF));
                        outBuffer.append(toHex((aChar >> 4) & 0xF));
                        outBuffer.append(toHex(aChar & 0xF));
                    } else {
                        // As a key, "a=b" is written as "a\=b".
                        if (escapes.indexOf(aChar) != -1) {
                            outBuffer.append('\\');
                        }
                        outBuffer.append(aChar);
                    }
            }
        }
        return outBuffer.toString();
    }
}
