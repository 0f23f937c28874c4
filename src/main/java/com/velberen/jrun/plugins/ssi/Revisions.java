/*
 * Holds a public static table of change records; each row is three strings, with a free-text
 * description of the change last. The array reference is final, but its elements can still be
 * reassigned.
 */
package com.velberen.jrun.plugins.ssi;

/*
 * class: Revisions
 * desc: Record of changes in this codebase
 *
 */
public class Revisions
{
    
    public static final String list[][] =
    {
        {"05/21/98", "DV", "Changed constructor signature of TagableData"},
        {"05/21/98", "DV", "Updated SSITaglet abstract class for the open API"},
        {"05/21/98", "DV", "SSIHandlerPro now reads in taglet.properties file for dynamic taglets and codetaglet.properties file for user defined SSITaglets " +
        							" and JSPTaglets."},
        {"05/21/98", "DV", "Updated ITagableData interface, Updated methods in Tagable, JSPTaglet concrete class for open API"}
    };
}
