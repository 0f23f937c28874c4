package com.velberen.jrun.plugins.ssi;

/*
 * class: SSITaglet
 * desc: Base class for taglets handled by the SSI filter. Implementors subclass it
 *		like a Tagable.
 */
public abstract class SSITaglet extends Tagable
{
}
