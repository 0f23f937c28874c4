package com.velberen.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.StringTokenizer;

public class FileUtils
{
    public static int createNewFile(String fileName, String contents)
        throws IOException
    {
		int bytes = -1;
		
        // open for write, overwriting
        // throws FileNotFoundException if fileName 
        //   points to a directory rather than
        //   a file
		FileOutputStream fos = new FileOutputStream(fileName);
		PrintStream out = new PrintStream(fos);
		
		out.print(contents); 		    
		
		// PrintStream records write errors in a flag instead of throwing, so a failed write is not
		// reported here.
		out.close();
		
		try {
		    // length is number of ACTUAL bytes
		    //   (not characters)
		    bytes = contents.getBytes().length;
		} catch ( NumberFormatException e ) {}		    

		return bytes;
		
    }   

    public static void mkdirs(String dirName) 
    	throws IOException
    {
        StringBuffer sb = new StringBuffer();
        boolean first=true;
        // The tokenizer drops empty tokens, so repeated slashes collapse. Each prefix is created
        // one level at a time, e.g. "C:/a/b" creates "C:/a/" then "C:/a/b/".
        StringTokenizer st = new StringTokenizer(dirName, "/", false);
        // an absolute path keeps its leading slash
        if (dirName.startsWith("/")) sb.append("/");
        while (st.hasMoreElements()) {
            String token = (String)st.nextElement();
            sb.append(token).append("/");
            if (first) {
                // A leading drive segment such as "C:" is not created itself; this check applies
                // only to the first token.
                if (token.indexOf(":") != -1) {
                    continue;
                } else {
                    first = false;
                }
            }
            // The result of mkdir is ignored, so already existing levels are fine.
            new File(sb.toString()).mkdir();
        }
    }

    public static Integer readIntValue(BufferedReader in)
        throws IOException, NumberFormatException
    {
        String value = in.readLine();
        // At end of input readLine returns null and this throws NumberFormatException.
        return new Integer(value);
    }

    public static FileReader openFile(String filename)
        throws FileNotFoundException
    {
        File f = new File(filename);
        return new FileReader(f);
    }

    public static int appendToFile(File f, String appendStr) 
        throws IOException
    {
        // Mode "rw" creates the file when it does not exist.
        RandomAccessFile rf = new RandomAccessFile(f, "rw");
        
        int ret = -1;
        
        // position file pointer at end of file
        rf.seek(rf.length());
        
        // write bytes begining at current file pointer
        rf.writeBytes(appendStr);
        
        // get bytes for count and return value
        byte[] bytes = appendStr.getBytes();
        // writeBytes keeps only the low 8 bits of each char, while this count uses the default
        // charset; the two agree only for single-byte text.
        ret = bytes.length;
        
        rf.close();    

        return ret;

    } // appendToFile
    

}
