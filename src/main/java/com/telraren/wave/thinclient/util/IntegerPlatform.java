/*
 * Boxes an int through Integer.valueOf, which may return cached instances.
 */
package com.telraren.wave.thinclient.util;

public class IntegerPlatform {
    public static Integer valueOf(int value) { return Integer.valueOf(value); }
}
