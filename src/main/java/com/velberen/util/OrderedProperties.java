package com.velberen.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * Properties that keep their keys in the order they were first put, which after load is the order
 * of the file. keys(), propertyNames() and save/store follow that order.
 */
public class OrderedProperties extends Properties {
    /**
     * Own keys in the order they were first put. Putting a key again keeps its place; removing it
     * drops it.
     */
    private Vector keys = new Vector();

    public OrderedProperties() {
        super();
    }

    /**
     * getProperty falls back to the defaults, and propertyNames lists their names first.
     */
    public OrderedProperties(OrderedProperties defaults) {
        super(defaults);
    }

    /**
     * Load goes through here too, so a loaded file keeps its order. A null value removes the key
     * instead of throwing, so getProperty then answers from the defaults.
     */
    public synchronized Object put(Object key, Object value) {
        if (value == null)
            return remove(key);
        if (!keys.contains(key))
            keys.addElement(key);
        return super.put(key, value);
    }

    public synchronized Object remove(Object key) {
        keys.removeElement(key);
        return super.remove(key);
    }

    public synchronized void clear() {
        keys.removeAllElements();
        super.clear();
    }

    /**
     * Own keys only, in order. The enumeration walks a copy, so callers may put or remove while
     * walking it.
     */
    public synchronized Enumeration keys() {
        return ((Vector) keys.clone()).elements();
    }

    /**
     * The names of the defaults in their order, followed by the own keys the defaults lack.
     */
    public synchronized Enumeration propertyNames() {
        Vector names = new Vector();
        if (defaults != null) {
            Enumeration e = defaults.propertyNames();
            while (e.hasMoreElements())
                names.addElement(e.nextElement());
        }
        for (int i = 0; i < keys.size(); i++) {
            if (!names.contains(keys.elementAt(i)))
                names.addElement(keys.elementAt(i));
        }
        return names.elements();
    }

    /**
     * A read-only copy of the own entries, in order. Properties.store writes the entries in the
     * order this gives, defaults excluded.
     */
    public synchronized Set entrySet() {
        Map entries = new LinkedHashMap();
        for (int i = 0; i < keys.size(); i++)
            entries.put(keys.elementAt(i), super.get(keys.elementAt(i)));
        return Collections.unmodifiableMap(entries).entrySet();
    }
}
