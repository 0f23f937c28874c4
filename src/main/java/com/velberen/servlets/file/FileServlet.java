package com.velberen.servlets.file;

import com.velberen.util.StringUtils;
import com.velberen.util.filecache.FileCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet for serving up static files
 *
 * Allows configuration of behavior with an optional properties file,
 * supported keys are:
 *
 * defaultdocs - The name(s) of files to be used as a default document,
 * if multiple are to be used, separate w/ commas (i.e. index.html,index.jsp).
 * default is "index.html", optional parameter
 *
 * browsedirs - Whether or not directory browsing is enabled,
 * if not to serve up directory information, set to "false",
 * if unspecified, defaults to "false", optional parameter
 *
 * cache.updateinterval - Sets the number of milliseconds before
 * automatically updating a cache object, defaults to 5000 milliseconds,
 * optional parameter
 *
 * cache.maxbytes - Sets the maximum amount of memory allowable to be
 * allocated to the file cache, specified in bytes, defaults to 500000
 *
 * cache.triminterval - Sets the interval at which cached objects are
 * trimmed from the cache, specified in milliseconds, defaults to
 * 60,000 milliseconds
 *
 */
public class FileServlet extends HttpServlet {
    String[] defaultDocuments;
    boolean directoryBrowse;
    FileCache fileCache;

    public FileCache getFileCacheObject() {
        return fileCache;
    }

    private String formatDate(Date date) {
        return new SimpleDateFormat("MM/dd/yy hh:mm a").format(date);
    }

    // escapes text for inclusion in HTML content and attribute values
    private String escapeHtml(String s) {
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch(c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public void destroy() {
        fileCache.destroy();
    }

    // true if the file lies within the document root of the context
    private boolean isWithinRoot(File f) throws IOException {
        String root = getRealPath(getServletContext(), "/");
        if(root == null) {
            return true;
        }
        String base = new File(root.replace('/', File.separatorChar)).getCanonicalPath();
        String target = f.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    private void serveDirectory(HttpServletRequest request,
        HttpServletResponse response, boolean checkExistanceFirst,
        String dirname, File f) throws IOException {
        if(!f.canRead()) {
            response.sendError(response.SC_FORBIDDEN);
            return;
        }
        response.setStatus(response.SC_OK);
        response.setContentType("text/html");
        String[] files = null;
        String name;

        // HEAD requests skip getting contents, just get the response content set up
        PrintWriter pw = response.getWriter();
        if(!checkExistanceFirst) {
            // glob the listing
            files = f.list();
            StringUtils.sortStrings(files);

            // start the output
            pw.println("<HTML><HEAD><TITLE>Index of " + escapeHtml(dirname) + "</TITLE></HEAD>");
            pw.println("<BODY BGCOLOR=\"#ffffff\">");
            pw.println("<H1>Index of " + escapeHtml(dirname) + "</H1><HR>");
            pw.println("<PRE>");

            // loop through the listing
            int i, stringLength;
            File entry;
            String size;
            String path = getRealPath(getServletContext(), dirname);

            for(i = 0; i < files.length; i++) {
                // size column is '<dir>', the file's length in bytes,
                // or empty
                name = path + File.separatorChar + files[i];
                entry = new File(name);
                stringLength = 12;
                if(entry.isDirectory()) {
                    size = "&lt;dir&gt;";
                    stringLength += 6;
                } else if(entry.isFile())
                    size = "" + entry.length();
                else
                    size = "";

                // add a line for each entry
                pw.println("    " + formatDate(new Date(entry.lastModified()))
                    + StringUtils.leftPad(size, stringLength) + " " +
                    "<A HREF=\"" + escapeHtml(files[i]) + "\">" + escapeHtml(files[i]) + "</A>");
            }

            // end the output
            pw.println("</PRE>");
            pw.println("<HR><BR>");
            pw.println("<I><A HREF=\"http://server.example/\">JRun Web Server</A> v1.0.1</I>");
            pw.println("</BODY></HTML>");
        }
    }

    public void service(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException
    {
        boolean checkExistenceFirst;
        if(request.getMethod().equalsIgnoreCase("get") ||
            request.getMethod().equalsIgnoreCase("post"))
        {
            checkExistenceFirst = false;
        }
        else if(request.getMethod().equalsIgnoreCase("head"))
            checkExistenceFirst = true;
        else {
            response.sendError(response.SC_NOT_IMPLEMENTED);
            return;
        }

        String pathInfo = request.getRequestURI();

        if(pathInfo == null || pathInfo.charAt(0) != '/') {
            response.sendError(response.SC_BAD_REQUEST);
        } else if(pathInfo.indexOf("/../") != -1 || pathInfo.endsWith("/..")) {
            response.sendError(response.SC_FORBIDDEN);
        } else {
            serveFile(request, response, checkExistenceFirst, pathInfo);
        }
    }

    private void serveFileContents(HttpServletRequest request,
        HttpServletResponse response,
        boolean checkExistanceFirst, String path,
        String filename, File file) throws IOException
    {
        if(!file.canRead()) {
            response.sendError(response.SC_FORBIDDEN);
            return;
        }
        response.setStatus(response.SC_OK);
        long fileLastModified = file.lastModified();
        String mimeType = getServletContext().
            getMimeType(path);
        if(mimeType != null) {
            response.setContentType(mimeType);
        }

        // set content length, it won't do much good to the
        // client since they're usually going to read when there's
        // data, but it's the thought that counts.
        response.setContentLength((int) file.length());
        response.setDateHeader("Last-modified", fileLastModified);
        OutputStream out = response.getOutputStream();
        if(!checkExistanceFirst) {
            // a file too large for the cache is streamed from disk
            InputStream in = fileCache.getFileDataInputStream(filename);
            try { in.transferTo(out); } finally { in.close(); }
        }
    }

    public void init(ServletConfig config) throws ServletException {
        super.init(config);

        // get the properties directory
        String propsDir = config.getInitParameter("props");
        if(propsDir == null) {
            // try the jrun.props directory as the property, this allows
            // automagic configuration under JRun
            propsDir = (String) config.getServletContext().
                getAttribute("jrun.propsdir");
        }
        if(propsDir == null) {
            throw new ServletException("Could not find 'jrun.propsdir' " +
                "attribute or 'props' init argument.");
        }
        propsDir = propsDir.replace('\\',
            File.separatorChar).replace('/', File.separatorChar);

        // load or default the properties
        Properties props = new Properties();
        try {
            props.load(new FileInputStream(propsDir + File.separator +
                "files.properties"));
        }
        catch (Exception e) {
            System.err.println("Could not load '" + propsDir + File.separator +
                "files.properties" + "', using defaults.");
            props.put("defaultdocs", "index.html");
            props.put("browsedirs", "false");
            props.put("cache.updateinterval", "5000");
            props.put("cache.maxbytes", "500000");
            props.put("cache.triminterval", "60000");
        }

        // get the cache.updateinterval
        int updateinterval;
        try {
            updateinterval = Integer.parseInt(props.getProperty(
                "cache.updateinterval"));
        } catch(NumberFormatException nfe) {
            System.err.println("Invalid 'updateinterval' value, using '5000'.");
            updateinterval = 5000;
        }

        // get the cache.maxbytes
        int maxbytes;
        try {
            maxbytes = Integer.parseInt(props.getProperty("cache.maxbytes"));
        } catch(NumberFormatException nfe) {
            System.err.println("Invalid 'maxbytes' value, using '500000'.");
            maxbytes = 500000;
        }

        // get the cache.triminterval
        int triminterval;
        try {
            triminterval = Integer.parseInt(props.getProperty(
                "cache.triminterval"));
        } catch(NumberFormatException nfe) {
            System.err.println("Invalid 'triminterval' value, using '60000'.");
            triminterval = 60000;
        }

        // instance the fileCache class
        fileCache = new FileCache(updateinterval, maxbytes, triminterval);

        // get the default docs
        String defaultdocs = props.getProperty("defaultdocs");
        if(defaultdocs == null) {
            System.err.println("Invalid 'defaultdocs' value, using 'index.html'.");
            defaultdocs = "index.html";
        }
        StringTokenizer defaultDocsTok = new StringTokenizer(defaultdocs, ",");
        defaultDocuments = new String[defaultDocsTok.countTokens()];

        // put the files in a string array
        int i = 0;
        while(defaultDocsTok.hasMoreTokens()) {
            defaultDocuments[i++] = defaultDocsTok.nextToken();
        }

        // get the directory browse flag
        if((defaultdocs = props.getProperty("browsedirs")) == null) {
            System.err.println("Invalid 'browsedirs' value, using 'false'.");
            directoryBrowse = false;
        } else
            directoryBrowse = Boolean.valueOf(props.getProperty("browsedirs")).booleanValue();
    }


    public String getRealPath(ServletContext context, String path) {
        return context.getRealPath(path);
    }

    public String getServletInfo() {
        return "Example Vendor's File Servlet v1.0";
    }

    private void serveFile(HttpServletRequest request,
        HttpServletResponse response,
        boolean checkExistenceFirst,
        String dirname) throws IOException
    {
        // check to see if the file exists
        String path = getRealPath(getServletContext(), dirname);
        if(path == null) {
            response.sendError(response.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        path = path.replace('/', File.separatorChar);
        File f = new File(path);
        if(!isWithinRoot(f)) {
            response.sendError(response.SC_FORBIDDEN);
            return;
        }
        // check for existence
        if(f.exists()) {
            if(!f.isDirectory()) {
                // field the request
                serveFileContents(request, response, checkExistenceFirst,
                    dirname, path, f);
                return;
            }
            else if(dirname.charAt(dirname.length() - 1) != '/') {
                response.sendRedirect(dirname + "/");
            } else {
                // see if there are default docs
                String temppath = path;
                File tempFile;
                if(temppath.endsWith(File.separator)) {
                    temppath = temppath.substring(0, temppath.length()-1);
                }
                for(int i = 0; i < defaultDocuments.length; i++) {
                    tempFile = new File(temppath + File.separatorChar +
                        defaultDocuments[i]);
                    if(tempFile.exists()) {
                        // redirect to it
                        if(dirname.endsWith("/"))
                            dirname = dirname.substring(0, dirname.length() - 1);
                        response.sendRedirect(dirname + "/" + defaultDocuments[i]);
                        return ;
                    }
                }
                // see if directory browsing is ok
                if(directoryBrowse) {
                    // serve the directory
                    serveDirectory(request, response, checkExistenceFirst,
                        dirname, f);
                } else {
                    // no browsing, send forbidden
                    response.sendError(response.SC_FORBIDDEN);
                }
            }
        } else {
            // see if the filename is "/index.html" with relative
            // default documents, if they are specified and try to load it.
            if(dirname.endsWith("/index.html")) {
                // serve the containing directory instead
                serveFile(request, response, checkExistenceFirst,
                    dirname.substring(0, dirname.length() - 10));
            } else if(dirname.equals("index.html")) {
                // try the root
                serveFile(request, response, checkExistenceFirst, "/");
            } else {
                // send not found
                response.sendError(response.SC_NOT_FOUND);
            }
        }
    }
}
