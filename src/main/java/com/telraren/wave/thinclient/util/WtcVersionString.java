package com.telraren.wave.thinclient.util;

/**
 * A dotted version such as "2.1.15", compared part by part as numbers; missing parts count as 0,
 * so "2.1" equals "2.1.0". Only the leading digits of a part count ("3rc1" is 3).
 */
public class WtcVersionString {
    private final String version;
    private final int[] parts;

    public WtcVersionString(String version) {
        this.version = version;
        String[] split = version.split("\\.");
        parts = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            String digits = split[i].trim().replaceAll("\\D.*", "");
            parts[i] = digits.length() == 0 ? 0 : Integer.parseInt(digits);
        }
    }

    private int compareTo(WtcVersionString other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b) {
                return a < b ? -1 : 1;
            }
        }
        return 0;
    }

    public boolean greaterThan(WtcVersionString other) { return compareTo(other) > 0; }

    @Override
    public boolean equals(Object o) { return (o instanceof WtcVersionString) && compareTo((WtcVersionString) o) == 0; }

    @Override
    public String toString() { return version; }
}
