/*
 * Defines shared string keys for admin servlet requests, such as commands, login fields and
 * property settings, so every side of the exchange spells them the same way.
 */
package com.velberen.jrun.plugins.admin;

/**
 * Declares no methods, so a class can implement it just to use these keys without the interface
 * prefix.
 */
public interface IJRunAdminServletProtocol 
{
	public static final String	COMMAND					= "command";
	public static final String	LOGIN					= "login";
	public static final String	LOAD					= "load";
	public static final String	SAVE					= "save";
	public static final String	COMMIT					= "commit";		
	public static final String	DO_SYNC					= "dosync";
	public static final String	SYNC_CLASS				= "syncclass";
	public static final String	SYNC_ARGS				= "syncargs";
	public static final String	LIST_JSMS				= "listjsms";
	public static final String	JRUN_ROOT				= "jrunroot";
	public static final String	JSM_STATUS				= "jsmstatus";
	public static final String	CLIENT_FILE_SEPARATOR	= "fileseparator";

	public static final String 	PROPERTY_FNAME 			= "property";
	public static final String	PROPERTY_METHOD			= "method";
	public static final String	ALIASES					= "aliases";

	public static final String	GENERAL					= "general";

	/**
	 * USER and PASS carry the login credentials' field names.
	 */
	public static final String	USER					= "user";
	public static final String	PASS					= "pass";
	public static final String	PROPERTY_COMENTS		= "comments";
}
