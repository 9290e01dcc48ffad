/*
 * Turns the numeric Error attribute of a locator or version-check ServerResponse into a readable
 * label for log lines and exception messages such as WtcLocatorErrorException's.
 */
package com.telraren.wave.thinclient;

/**
 * Values of the Error attribute of a locator's or a version check's ServerResponse.
 */
public class WtcLocatorErrorCodes
{
    public static final int OK = 0;
    public static final int INVALID_REQUEST = 1;
    public static final int NO_PROXY_AVAILABLE = 2;
    public static final int UNKNOWN_PACKAGE_CODE = 3;
    public static final int SERVER_ERROR = 4;

    private static String getName(int errorCode)
    {
        // A code outside 0 to 4 falls to "?" instead of failing, so an unexpected server value can
        // still be logged.
        switch (errorCode)
        {
            case OK: return "OK";
            case INVALID_REQUEST: return "INVALID_REQUEST";
            case NO_PROXY_AVAILABLE: return "NO_PROXY_AVAILABLE";
            case UNKNOWN_PACKAGE_CODE: return "UNKNOWN_PACKAGE_CODE";
            case SERVER_ERROR: return "SERVER_ERROR";
            default: return "?";
        }
    }

    public static String toString(int errorCode)
    {
        // The raw number is always kept beside the name: 2 gives "NO_PROXY_AVAILABLE"(2), and 9
        // gives "?"(9).
        return '"' + getName(errorCode) + "\"(" + errorCode + ')';
    }
}
