/*
 * Holds a license name and key and marks them invalid when a format check fails; isValid starts
 * true and each failing check clears it. The getters return "" in place of null.
 */
package com.velberen.jrun.install;

import java.util.StringTokenizer;

public class LicenseInfo
{
	private String name;
	private String key;
	private boolean isValid = true;
	
	public boolean isValid()
	{
		return isValid;	
	}
	
	/**
	 * Splits on '-', stops at the first token starting with "jsm." in any case, and needs that
	 * token to be the fourth of eight. Example: "a-b-c-jsm.pro-e-f-g-h" gives count 4, name
	 * "jsm.pro", 8 tokens, so it is valid. A key without such a token ends with count equal to all
	 * its tokens.
	 */
	public LicenseInfo(String licenseKey)
	{
		key =  licenseKey;
		//the fourth dash-separated element must start with "jsm.",
		//and the whole key must have 8 elements
		
		boolean foundJsmName=false;
		StringTokenizer parser = new StringTokenizer(licenseKey,"-");
		int tokenCount = parser.countTokens();
	
		int count=0;
		while( parser.hasMoreTokens() && foundJsmName == false )
		{
			count++;
			String token = parser.nextToken();
			if( token.toLowerCase().indexOf("jsm.") == 0 )
			{
				foundJsmName = true;
				name = token.toLowerCase();
			}
		}
		
		// if count is not 4, the jsm name is not the fourth element
		// return the error
		if( count != 4 )
		{
			isValid=false;
			return;
		}
		
		if( name == null || name.equals("") )
		{
			isValid = false;
			return;
		}
		
		if( licenseKey == null || licenseKey.equals("") )
		{
			isValid = false;
			return;
		}
		
		
		if( name.toLowerCase().indexOf("jsm") != 0 )
		{
			isValid = false;
			return;
		}
		
		
		if( tokenCount != 8 )
		{
			isValid = false;
			return;
		}
		return;
	}
	
	
	/**
	 * Runs every check without returning early: non-empty name and key, name starting with "jsm"
	 * in any case, and exactly eight dash-separated tokens in the key.
	 */
	public LicenseInfo(String name, String key)
	{
		this.name = name;
		this.key = key;
		
		if( name == null || name.equals("") )
		{
			isValid = false;
		}
		
		if(key == null || key.equals("") )
		{
			isValid = false;
		}
		
		if( name != null && name.toLowerCase().indexOf("jsm") != 0 )
		{
			isValid = false;
		}
		
		StringTokenizer parser = new StringTokenizer(key,"-");
		
		int count = parser.countTokens();
		if(count !=8)
			isValid = false;
	}
	
	public String getName()
	{
		if (name==null)
			return "";
		else
			return name;
	}
	
	public String getKey()
	{
		if (key==null)
			return "";
		else
			return key;	
	}
}
