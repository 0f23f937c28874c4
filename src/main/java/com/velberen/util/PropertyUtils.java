/*
 * Loads java.util.Properties either from the text that HTMLTools.copyURLToString returns for a URL
 * or from a file path, printing any IOException to standard error instead of throwing it.
 */
package com.velberen.util;

import com.velberen.html.HTMLTools;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringBufferInputStream;
import java.util.Properties;

public class PropertyUtils
{
	public static Properties LoadPropertiesFromURL(String url){
		Properties ret = null;

		String input = HTMLTools.copyURLToString(url);
		StringBufferInputStream is = new StringBufferInputStream(input);
		try
		{
			ret = new Properties();
			ret.load(is);
		} catch (IOException ex){
			System.err.println(ex);
		}
		return ret;
	}

	public static Properties LoadPropertiesFromFile(String theFile){
		Properties ret = null;
		FileInputStream is = null;
		try
		{
			is = new FileInputStream(theFile);
			ret = new Properties();
			ret.load(is);
			is.close();
		} catch (IOException ex){
			System.err.println(ex);
		}
		// Returns null when the file cannot be opened; if load fails later, the partly filled
		// Properties is returned.
		return ret;
	}

}
