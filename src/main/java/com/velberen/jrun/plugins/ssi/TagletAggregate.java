/*
 * Exposes taglet sets as Vectors: user, internal, and all taglets.
 */
package com.velberen.jrun.plugins.ssi;

import java.util.Vector;

public interface TagletAggregate {

    Vector getUserTaglets();

    Vector getAllTaglets();

    Vector getInternalTaglets();

}
