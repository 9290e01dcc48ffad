/*
 * Captures printStackTrace output, including the cause chain, as a string.
 */
package com.telraren.wave.thinclient.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class WtcThrowablePlatform {
    /** null gives "null". */
    public static String toStackTraceString(Throwable t) {
        if (t == null) {
            return "null";
        }
        // A StringWriter needs no closing, so the PrintWriter is left open.
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
