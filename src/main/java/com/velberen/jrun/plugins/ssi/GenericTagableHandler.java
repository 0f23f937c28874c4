package com.velberen.jrun.plugins.ssi;

import java.io.IOException;
import java.io.PrintWriter;

/*
 * class: GenericTagableHandler
 * desc: Tagable handler which writes all data not matched by a tagable
 *       unchanged to a PrintWriter.
 */
public class GenericTagableHandler extends TagableHandler 
{
	/**
	 * All output, matched or not, goes to this writer.
	 */
	PrintWriter out;
	
	// this can be extended
	public void handleDefaultOutput(char data[], int dataOffset, int dataHandledLength) throws IOException
	{
		out.print(new String(data, dataOffset, dataHandledLength));
	}

	public GenericTagableHandler(PrintWriter out)
	{
		this.out = out;
	}
	
	public GenericTagableHandler(PrintWriter out, ITagableData data)
	{
		this.out = out;
		// continue line numbering from the position of the enclosing tag
		setCurrentHandledPosition (data.getHandledLineNumber() + ((TagableData)data).getLineCount() - 1 );
	}
}
