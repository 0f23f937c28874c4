/*
 * Callback through which HighlightLabel reports a mouse press on itself.
 */
package com.velberen.awt;

public interface HighlightLabelListener
{
    public abstract void getLabelClick();
}
