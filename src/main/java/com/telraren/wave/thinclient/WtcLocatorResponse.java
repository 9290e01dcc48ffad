package com.telraren.wave.thinclient;

/**
 * A locator's reply: its error code and, when that is OK, the proxies it names.
 */
public class WtcLocatorResponse
{
    public final int errorCode;
    public final WtcProxyInfo[] proxyInfos;

    public WtcLocatorResponse(int errorCode, WtcProxyInfo[] proxyInfos)
    {
        this.errorCode = errorCode;
        this.proxyInfos = proxyInfos;
    }

    public boolean isError()
    {
        return errorCode != WtcLocatorErrorCodes.OK;
    }
}
