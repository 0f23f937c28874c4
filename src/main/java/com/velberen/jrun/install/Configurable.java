/*
 * Declares one no-argument, no-result configure method for implementing classes to supply.
 */
package com.velberen.jrun.install;

public interface Configurable
{
    public void configure();
}
