package com.velberen.jrun.plugins.ssi;

import com.velberen.jrun.plugins.ssi.taglets.SSITags;
import com.velberen.jrun.plugins.ssi.taglets.ServletTag;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Class: SSIHandler <br>
 *
 * Desc: Factory and handler for stream-based tagged parsing of page data for a servlet.
 * Holds the internal taglets and, if loaded, the user taglets.
 */
public class SSIHandler 
{

	/**
	 * Always set by the constructor and always holds a ServletTag. The clone methods copy the
	 * Vector but share the taglet objects.
	 */
	protected Vector internalTaglets;
	
	/**
	 * Stays null unless a subclass fills it, and SSIHandlerPro always does.
	 */
	protected Vector userTaglets = null;
	
	// is important when linking to who-ever-as-a-servlet
	protected Servlet servlet;

	// return protected userTaglets info (it may be null)
	public Vector cloneUserTaglets ( )
	{
		// Callers must handle null here, while the other clone methods always return a Vector.
		if ( null == userTaglets ) return null;
		
		Vector result = new Vector ( );
		
		for (int vindex=0; vindex<userTaglets.size ( ); vindex++)
		{
			result.addElement(userTaglets.elementAt (vindex) );
		}
		
		return result;
	}

	// return processorState info by merging the internalTaglets with the userTaglets
	public Vector cloneAllTaglets ( )
	{
		// Internal taglets come first, followed by the user taglets.
		Vector result = cloneInternalTaglets ( );
		
		if ( null != userTaglets ) 
		{	
			for (int vindex=0; vindex<userTaglets.size ( ); vindex++)
			{
				result.addElement(userTaglets.elementAt (vindex) );
			}
		}
			
		return result;
	}
	
	// return protected internalTaglets info
	public Vector cloneInternalTaglets ( )
	{
		Vector result = new Vector ( );
		
		for (int vindex=0; vindex<internalTaglets.size ( ); vindex++)
		{
			result.addElement(internalTaglets.elementAt (vindex) );
		}
		
		return result;
	}

	
	/* 
	 protected so that instances are created through newInstance ( )
	 */
	protected SSIHandler (Servlet ext	) throws ServletException
	{
		// handleData hands this servlet, fixed at creation, to every taglet.
		servlet = ext;
		
		internalTaglets = new Vector ( );

		internalTaglets.addElement(
			new ServletTag ( )
		);
	}

	/**
	 * Creates the handler for the given servlet.
	 */
	public static SSIHandler newInstance (Servlet ext) throws ServletException
	{
		// Always returns an SSIHandlerPro, so the user taglet files are always read.
		return new SSIHandlerPro (ext);
	}
	
	/**
	  * Parses the data with the given tags and writes the result into the response.
	  */
	public void handleData(
		char DataBuf[],
		HttpServletRequest req,
		HttpServletResponse resp,
		SSITags useTags
	) throws ServletException, IOException
	{
		// A new handler is made per call, so concurrent requests share no parse state, only the
		// taglets. An abort stops parsing, and what was written stays.
		TagableHandler tagHandler;
		
		// get a TagableHandler to use to parse the input stream / response stream.
		// implementors may want to override this method with different behaviour for their handling.
		tagHandler = new GenericTagableHandler(resp.getWriter());
		
		// list the tagables which I should support
		tagHandler.setTagables ( useTags.getHandlers ( ) );
		
		// set the data source (the string/stream data being parsed)
		tagHandler.setDataSource (DataBuf);
		
		// allow a taglet to abort further processing
		try {
			// actually parse the data source, and rewrite the results into the response
			tagHandler.handleData(servlet, req, resp);
		} catch (SSIAbortException ssie) {
		}
	}
}
