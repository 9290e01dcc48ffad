package com.telraren.wave.thinclient.util;

import java.util.Hashtable;

/**
 * Equal by value, so it serves as a Hashtable key.
 */
public class WtcInt32 extends WtcScalar {
    private static final Hashtable cache = new Hashtable();

    public int value;

    public WtcInt32(int value) { this.value = value; }

    /**
     * @param cached true for values used again and again (such as channel ids, which key tables):
     * one shared instance per value is kept and returned. false gives a new instance.
     */
    public static WtcInt32 valueOf(int value, boolean cached) {
        if (!cached) {
            return new WtcInt32(value);
        }
        synchronized (cache) {
            Integer key = Integer.valueOf(value);
            WtcInt32 result = (WtcInt32) cache.get(key);
            if (result == null) {
                result = new WtcInt32(value);
                cache.put(key, result);
            }
            return result;
        }
    }

    @Override
    public boolean equals(Object o) { return (o instanceof WtcInt32) && ((WtcInt32) o).value == value; }

    @Override
    public int hashCode() { return value; }

    @Override
    public String toString() { return String.valueOf(value); }
}
