/*
 * IOException subtype, with or without a message, caught by IOException handlers.
 */
package com.velberen.util;

import java.io.IOException;

public class ConversionException extends IOException
{
	public ConversionException()
	{
		super();
	}
	
	public ConversionException(String msg)
	{
		super(msg);
	}
}
