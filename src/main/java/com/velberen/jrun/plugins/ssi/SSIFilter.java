package com.velberen.jrun.plugins.ssi;

import com.velberen.jrun.JRunHttpServlet;
import com.velberen.jrun.plugins.ssi.taglets.SSITags;
import com.velberen.servlets.file.FileServlet;
import com.velberen.util.filecache.FileCache;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.GenericServlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * class SSIFilter 
 * purpose: Filters the requested file and handles the server side include directives in it,
 *		using the taglets of an SSIHandler created by SSIHandler.newInstance.
 */
public class SSIFilter extends HttpServlet implements JRunHttpServlet, TagletAggregate 
{
	public static final int		SSI_MAJOR_VERSION			= 1;
	public static final int		SSI_MINOR_VERSION			= 2;
	public static final int		BUILD_NUMBER				= 2;

	/**
	 * Built from the three numbers, giving "1.2 build 2". Change the numbers rather than this
	 * string.
	 */
	public static final String	Version						= "" + SSI_MAJOR_VERSION + "." + SSI_MINOR_VERSION + " build " + BUILD_NUMBER;

	// ssi filter
	private SSIHandler filter;
	
	// filecache of files processed, which stores their data
	private FileCache fileCache;

	// boilerplate				
	public void destroy() 
	{
		filter = null; 
		// fileCache is created in init, so destroy relies on init having completed.
		fileCache.destroy();
		super.destroy();
	}
	
	public Vector getUserTaglets ( )
	{
		// Returns a copy, or null when the handler has no user taglets.
		return filter.cloneUserTaglets ( );
	}

	/*
		 method: service
		 desc: called to serve the page.
		 The file for the request path is loaded through the file servlet's cache and
					then handled by the SSI handler.

	 */
	public void service(HttpServletRequest req, HttpServletResponse resp)
	  throws ServletException, IOException 
	{
	 	char DataBuf[] =null;
		
		// make sure content-type is propagated 
		if (req.getContentType().toLowerCase().startsWith("text"))
			resp.setContentType(req.getContentType());
		else
			resp.setContentType("text/html");
			
		// using the current filecache maker, load the thing - for speed
		try {
			 
			 // The file comes from the cache of the servlet registered as "file", which must be a
			 // FileServlet. Any failure, including a missing file or servlet, becomes a 500 reply.
			 DataBuf = 
				((FileServlet)getServletContext().getServlet("file"))
						.getFileCacheObject()
							.getFileDataChars(getServletContext().getRealPath(req.getServletPath ()), null);
		}catch (Exception e) {
			resp.sendError(500, "<H3>SSI Error in loading file.</H3><PRE>\n"
									+ e.getMessage() + "</PRE>");
			return;
		}

		try {
			// Only JRunParseException is turned into an error page here. Other ServletExceptions
			// and IOExceptions propagate to the container.
			filter.handleData(
				DataBuf,
				req, 
				resp, 
				new SSITags ( fileCache, filter, getServletContext().getRealPath(req.getServletPath()) )
			);
		} catch (JRunParseException spe) {
				resp.sendError(500, "<H3>SSI Parse Error</H3><PRE>\n" 
								+ spe.getMessage() + "</PRE>");
		}
	}

	public Vector getAllTaglets ( )
	{
		return filter.cloneAllTaglets ( );
	}

	//getInternalTaglets
	public Vector getInternalTaglets ( )
	{
		return filter.cloneInternalTaglets ( );
	}

	
	public void init(ServletConfig cfg) throws ServletException 
	{
		super.init(cfg);

		// preload the handler class
		try
		{
			// A load failure is ignored here, and it would surface again at the newInstance call.
			Class.forName("com.velberen.jrun.plugins.ssi.SSIHandler");
		}catch (Throwable t)
		{
		}
		
		// create a filter from the factory
		filter = SSIHandler.newInstance ( this );

		// This cache is separate from the file servlet's cache used in service, and it is handed
		// to each request's SSITags.
		fileCache = new FileCache(5000, 250*1000, 60*30*1000);
	}
}
