package com.telraren.wave.thinclient.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Maps int keys to objects; synchronized like the Hashtable behind it.
 */
public class WtcIntegerObjectMapPlatform {
    private final Hashtable map = new Hashtable();

    public Object put(int key, Object value) { return map.put(Integer.valueOf(key), value); }
    public Object get(int key) { return map.get(Integer.valueOf(key)); }
    public Object remove(int key) { return map.remove(Integer.valueOf(key)); }
    /** Enumeration of Integer. */
    public Enumeration keys() { return map.keys(); }
    public int size() { return map.size(); }
    public void clear() { map.clear(); }
}
