package com.telraren.wave.thinclient;

/**
 * Failures of a locator request: a reply that is not the expected XML, or a reply naming an error.
 */
public class WtcLocatorException extends Exception
{
    protected WtcLocatorException(String message, Exception innerException)
    {
        super(message, innerException);
    }

    public static class WtcLocatorResponseInvalidException extends WtcLocatorException
    {
        public WtcLocatorResponseInvalidException(Exception innerException, String response)
        {
            super("Invalid locator response: " + response, innerException);
        }
    }

    public static class WtcLocatorErrorException extends WtcLocatorException
    {
        public WtcLocatorErrorException(int errorCode)
        {
            super("Locator error " + WtcLocatorErrorCodes.toString(errorCode), null);
        }
    }
}
