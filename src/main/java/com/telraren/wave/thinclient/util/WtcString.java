package com.telraren.wave.thinclient.util;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class WtcString {
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /** Wraps the text in double quotes; null stays the bare word null. */
    public static String quote(Object value) {
        return value == null ? "null" : "\"" + value + '"';
    }

    /** Decimal, padded with leading zeros to width digits. */
    public static String formatNumber(int value, int width) {
        return String.format((Locale) null, "%0" + width + "d", value);
    }

    /** Decimal, left-padded with pad to width characters. */
    public static String padNumber(int value, char pad, int width) {
        StringBuffer sb = new StringBuffer().append(value);
        while (sb.length() < width) {
            sb.insert(0, pad);
        }
        return sb.toString();
    }

    public static String toHexString(byte[] buffer) {
        return toHexString(buffer, 0, buffer.length);
    }

    public static String toHexString(byte[] buffer, int offset, int count) {
        return toHexString(buffer, offset, count, false);
    }

    /** @param spaced puts a space between bytes */
    public static String toHexString(byte[] buffer, int offset, int count, boolean spaced) {
        StringBuffer sb = new StringBuffer();
        for (int i = offset; i < offset + count; i++) {
            if (spaced && i > offset) {
                sb.append(' ');
            }
            sb.append(Character.forDigit((buffer[i] >> 4) & 0xf, 16)).append(Character.forDigit(buffer[i] & 0xf, 16));
        }
        return sb.toString();
    }

    /** @param bytes the value's width in bytes; the result has two digits per byte, at least */
    public static String toHexString(int value, int bytes) {
        return String.format((Locale) null, "%0" + (bytes * 2) + "x", value);
    }

    public static String toHexString(long value, int bytes) {
        return String.format((Locale) null, "%0" + (bytes * 2) + "x", value);
    }

    /** Decodes UTF-8. */
    public static String getString(byte[] buffer, int offset, int count) {
        return new String(buffer, offset, count, StandardCharsets.UTF_8);
    }

    /** The class name without its package, e.g. WtcStackException$WtcStackRemoteDisconnectException. */
    public static String getShortClassName(Object value) {
        String name = value.getClass().getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }
}
