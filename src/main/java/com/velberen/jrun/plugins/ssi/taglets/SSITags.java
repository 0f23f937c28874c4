/*
 * Handles <!--#INCLUDE ... --> directives. It resolves a FILE or VIRTUAL name to a real path,
 * rejects parent references and, for FILE, absolute names. It then feeds the file's cached chars
 * back through the SSIHandler so that nested directives run too. includeFileCache holds the chain
 * of files currently being included, seeded with the requesting page, so a file that would include
 * itself directly or through others is refused. The taglet list returned by getHandlers is the
 * handler's cloned taglets plus this instance.
 */
package com.velberen.jrun.plugins.ssi.taglets;

import com.velberen.jrun.plugins.ssi.ITagableData;
import com.velberen.jrun.plugins.ssi.JRunParseException;
import com.velberen.jrun.plugins.ssi.SSIHandler;
import com.velberen.jrun.plugins.ssi.Tagable;
import com.velberen.util.filecache.FileCache;

import java.io.File;
import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SSITags extends Tagable {

    private SSIHandler handler;
    /**
     * Set of paths on the active include chain; keys and values are the same string.
     */
    private java.util.Hashtable includeFileCache;
    private java.util.Vector handlers;
    private String originalRequestPath;
    private FileCache fileCache;
    private static char[] startPat = {
        '<', '!', '-', '-', '#', 'I',
        'N', 'C', 'L', 'U', 'D', 'E'
    };

    private static char[] endPat = {
        '-', '-', '>'
    };


//resolves a relative path against the directory of the servlet path
    public static String MapPath(String path, HttpServletRequest request) {
        String mappedPath;
        if(path.startsWith("/")) {
            mappedPath = path;
        } else {
            String servletPath = request.getServletPath();
            // Keeps the servlet path up to and including its last slash; e.g. servlet path
            // "/docs/a.shtml" and "x.inc" give "/docs/x.inc". With no slash the prefix is empty.
            String dirstart = servletPath.substring(0, servletPath.lastIndexOf("/") + 1);
            mappedPath = dirstart + path;
        }
		return mappedPath;
    } //MapPath



    public SSITags(FileCache fileCache, SSIHandler ssiHandler, String requestPath) {
        this.fileCache = fileCache;
        originalRequestPath = requestPath;
        handler = ssiHandler;
        includeFileCache = new java.util.Hashtable();
        includeFileCache.put(originalRequestPath, originalRequestPath);
        handlers = ssiHandler.cloneAllTaglets();
        handlers.addElement(this);
    }


    public char[] getStartPattern() {
        return startPat;
    }


			private void include(String file) {
				includeFileCache.put(file, file);
			} //include


    public void handleTag(ITagableData iadata, Servlet servlet, HttpServletRequest httpservletrequest, HttpServletResponse httpservletresponse)
    throws ServletException, IOException {
    		
        String includeFileType = "";
        // FILE wins when both parameters are present; an empty value for the chosen one is
        // rejected as if neither were given.
        String includeFileName = iadata.getParameter("file");
					  
				if (includeFileName != null) {
	        includeFileType = "file";
				} else {
					includeFileName = iadata.getParameter("virtual");
					if (includeFileName != null) {
		        includeFileType = "virtual";
					}
				}
				
				if (!(includeFileType.equals(""))
			      && (includeFileName != null && !includeFileName.equals(""))) {
						
	        //can be with quotes
	  	   	if (	(includeFileName.startsWith("\"") && includeFileName.endsWith("\""))
		    		|| (includeFileName.startsWith("'") && includeFileName.endsWith("'"))){
		        // A name wrapped in matching double or single quotes has them removed and the rest
		        // trimmed.
		        includeFileName = includeFileName.substring(1, includeFileName.length() - 1).trim();
		    	}
		    			    	
    	  	// Error messages show the name as written after quote removal, not the resolved path.
    	  	String filePathShow = includeFileName;
    	  	
    	  	if (hasParentReference(includeFileName)
    	  	    || (includeFileType.equals("file") && isAbsoluteName(includeFileName))) {
    	  		throw new JRunParseException("<h3>Invalid include file path: </h3>" + filePathShow, iadata);
    	  	} //the name must stay below its base directory
    	  	
    	  	if (includeFileType.equals("file")) {
	          // FILE names are relative to the requesting page's directory on disk, e.g.
	          // "C:\site\page.shtml" with "a.inc" gives "C:\site\a.inc".
	          includeFileName = getRequestPath(originalRequestPath) + includeFileName;
      		}	//for FILE the name must be converted
		    	      
    	  	if (includeFileType.equals("virtual")) {
	          String filePathChecked = MapPath(includeFileName, httpservletrequest);
						// VIRTUAL names are resolved against the servlet path and then mapped to a
						// filesystem path by the container.
						includeFileName = httpservletrequest.getRealPath(filePathChecked);
	      	} //for VIRTUAL the name must be converted too
		        				      
					File checkFile = new File(includeFileName);
    			if (checkFile.exists()) {
						// Only files on the current chain are refused; the entry is removed after
						// the nested pass, so the same file may be included again later in
						// sequence.
						if (hasIncluded(includeFileName)) {
							throw new JRunParseException("<h3>Looping inclusion on included file: </h3>" + filePathShow, iadata);
						}	else {
		          include(includeFileName);
							char[] fileDataChars = this.fileCache.getFileDataChars(includeFileName, null);
	      	    handler.handleData(fileDataChars, httpservletrequest, httpservletresponse, this);
	          	removeInclusion(includeFileName);
						} //file is not already being included
    			} else {
						throw new JRunParseException("<h3>Could not find include file: </h3>" + filePathShow, iadata);
    			}	//validate if there is such file
    		} else {
    			throw new JRunParseException("!--#INCLUDE directive must specify 'FILE' or 'VIRTUAL'", iadata);
  			}
    }
    
    private boolean hasIncluded(String file) {
		  return includeFileCache.containsKey(file);
	  } //hasIncluded

    private static boolean hasParentReference(String name) {
        // Splits on both slash kinds and trims each segment, so "a/ .. /b" and "a\..\b" are
        // rejected but "a..b" is not.
        java.util.StringTokenizer st = new java.util.StringTokenizer(name, "/\\");
        while(st.hasMoreTokens()) {
            if(st.nextToken().trim().equals(".."))
                return true;
        }
        return false;
    }

    private static boolean isAbsoluteName(String name) {
        // Any colon counts, which catches drive letters and URL-like names on every platform.
        return name.startsWith("/") || name.startsWith("\\")
            || name.indexOf(':') >= 0 || new File(name).isAbsolute();
    }
    


    /**
     * Returns the directory part with its trailing separator, trying File.separator first and then
     * the other slash. A separator at index 0 yields File.separator itself; a name with neither
     * slash, or null, yields an empty string.
     */
    public static String getRequestPath(String filepath) {
       if(filepath == null)
            return "";
        String s = File.separator;
        int i = filepath.lastIndexOf(s);
        if(i < 0) {
            if(s.equals("/"))
                s = "\\";
            else
            if(s.equals("\\"))
                s = "/";
            i = filepath.lastIndexOf(s);
        }
        if(i == 0)
            return File.separator;
        if(i > 0)
            return filepath.substring(0, i + 1);
        else
            return "";
    }

    public java.util.Vector getHandlers() {
        return handlers;
    }


    public char[] getEndPattern() {
        return endPat;
    }


    private void removeInclusion(String file) {
        includeFileCache.remove(file);
    }


}
