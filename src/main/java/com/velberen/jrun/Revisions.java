/*
 * Holds a table of change notes as a public static array with no methods. Callers read it by
 * indexing a row, then a column from 0 to 2.
 */
package com.velberen.jrun;

/**
 * Every row in list holds exactly three strings, so indexes 0, 1 and 2 are present in each row.
 * The rows keep their declaration order and have no key, so finding an entry means scanning the
 * table. The final modifier fixes only the outer array reference: any caller can still reassign
 * rows or their elements, and those changes are seen by every other reader of the shared array.
 * The trailing comma after the last row is legal in a Java array initializer.
 */
public class Revisions
{
	// Revision history: date, author initials, description
	public static final String[][] list =
	{
	{
		"10/03/98",
		"AB",
		"(Build 10) No longer will use Revisions servlet, all revisions will now be documented in the 'release.txt' file included with the distribution."
	},
	{
		"09/21/98",
		"AB",
		"(Build 10) Fixed URL decoding of header values (i.e. QueryString)."
	},
	{
		"09/03/98",
		"AB",
		"(Build 9) Added available() method to ServletInputStream."
	},
	{
		"08/28/98",
		"AB",
		"(Build 8) Moved stdout handling from JRun Servlet Engine to JRun Service Manager."
	},
	{
		"08/27/98",
		"AB",
		"(Build 7) Moved security manager from JRun Servlet Engine to JRun Service Manager."
	},
	{
		"08/27/98",
		"AB",
		"(Build 7) URI now does not include Query String."
	},
	{
		"08/27/98",
		"AB",
		"(Build 7) Updated POST handling code to support streams for unlimited POST size."
	},
	{
		"08/24/98",
		"AB",
		"(Build 7) Changed suffix mappings to be case insensitive."
	},
	{
		"08/21/98",
		"AB",
		"(Build 6) Prefix mappings now take precedence over suffix mappings."
	},
	{
		"08/20/98",
		"AB",
		"(Build 5) Final build for JRun 2.2 release."
	},
	{
		"08/14/98",
		"AB",
		"(Build 4) Properly start pool size number of servlets in SingleThreadModel servlets."
	},
	{
		"08/14/98",
		"AB",
		"(Build 4) Fixed bug in SingleThreadModel servlets when using aliases."
	},
	{
		"08/08/98",
		"AB",
		"(Build 4) When a servlet class file changes, all loaded servlets are destroy()'ed, properties files are reloaded, and servlets marked for preload are reloaded. This behavior was added so that objects are consistent across servlets to prevent ClassCastExceptions."
	},
	{
		"07/29/98",
		"AB",
		"(Build 3) Fixed bug in headers that caused Exception when chaining."
	},
	{
		"07/23/98",
		"AB",
		"(Build 2) Added session cookie parameters to session.properties file."
	},
	{
		"07/23/98",
		"AB",
		"(Build 2) Changed names of log files to shorter, lowercase filenames."
	},
	{
		"07/17/98",
		"AB",
		"(2.2 Build 1) Updated HTMLTools object and updated version to 2.2."
	},
	{
		"06/30/98",
		"AB",
		"(Build 40) Added ability to modify Cookie objects after they have been added to the response object, but before headers are committed."
	},
	{
		"06/25/98",
		"AB",
		"(Build 39) Minor changes to jrun proxy server for Apache servers."
	},
	{
		"06/16/98",
		"AB",
		"(Build 38) Observable added to JRunProperties object."
	},
	{
		"06/16/98",
		"AB",
		"(Build 38) IIS module now allows for script mappings and does not require JRun ISAPI filter."
	},
	{
		"06/15/98",
		"AB",
		"(Build 38) Fixed bug that caused multiple instances of a servlet to be created."
	},
	{
		"06/09/98",
		"AB",
		"(Build 37) Updated SSI and Template packages for JRun Server Pages."
	},
	{
		"06/06/98",
		"AB",
		"(Build 37) Add more mime-types to getMimeType() method."
	},
	{
		"06/06/98",
		"AB",
		"(Build 37) Extension mapped servlets get priority over prefix mapped extensions. Longer prefixes get priority over shorter prefixes."
	},
	{
		"06/01/98",
		"AB",
		"(Build 36) 'Bound' sessions are now notified before the servlets' destroy() method is called."
	},
	{
		"05/21/98",
		"AB",
		"(Build 35) Multihoming does not strip port information away now which allows for multiple servlet and logging directories per port as well as per virtual server."
	},
	{
		"05/10/98",
		"AB",
		"(2.1 Build 34) Extension parser now start from the beginning of a line rather than the end of the line so /foo.snoop/bar.jsp runs 'snoop' not 'jsp."
	},
 	};
}
