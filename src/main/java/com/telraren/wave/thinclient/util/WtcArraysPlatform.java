/*
 * Thin wrappers over java.util.Arrays; copy returns count bytes from offset, zero-padded past the
 * end of source.
 */
package com.telraren.wave.thinclient.util;

import java.util.Arrays;

public class WtcArraysPlatform {
    public static boolean equals(byte[] a, byte[] b) { return Arrays.equals(a, b); }

    public static byte[] copy(byte[] source, int offset, int count) { return Arrays.copyOfRange(source, offset, offset + count); }
}
