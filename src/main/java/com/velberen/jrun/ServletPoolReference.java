package com.velberen.jrun;

/**
 * This utility class allows the JRunServletPool to be referenced by
 * other jrun packages.
 */
public class ServletPoolReference
{
    /**
     * Gives callers outside this package the servletPool field of theRun.
     */
    public static JRunServletPool getServletPool(JRun theRun)
    {
        return theRun.servletPool;
    }
}
