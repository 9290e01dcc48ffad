/*
 * Holds one proxy's addresses and its version-check URL, built either by the locator from a
 * ProxyInfo element or from a single address; the instance toString and the static array toString
 * render proxies for logs.
 */
package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.net.WtcInetSocketAddressPlatform;
import com.telraren.wave.thinclient.util.WtcString;

/**
 * One proxy as the locator names it: the addresses it is reached at, tried in order, and the URL
 * that answers software version checks (null for a proxy given directly as wtcp://).
 */
public class WtcProxyInfo
{
    private final WtcInetSocketAddressPlatform[] inetSocketAddresses;
    private final String softwareVersionCheckURL;

    public WtcProxyInfo(WtcInetSocketAddressPlatform inetSocketAddress)
    {
        // Wraps the one address in a one-element array and leaves the URL null, so
        // getSoftwareVersionCheckURL returns null for such a proxy.
        this(new WtcInetSocketAddressPlatform[] { inetSocketAddress }, null);
    }

    public WtcProxyInfo(WtcInetSocketAddressPlatform[] inetSocketAddresses, String softwareVersionCheckURL)
    {
        // The array is stored as given, and getInetSocketAddresses hands back this same array, so
        // a caller changing its elements changes this proxy.
        this.inetSocketAddresses = inetSocketAddresses;
        this.softwareVersionCheckURL = softwareVersionCheckURL;
    }

    public WtcInetSocketAddressPlatform[] getInetSocketAddresses()
    {
        return inetSocketAddresses;
    }

    public String getSoftwareVersionCheckURL()
    {
        return softwareVersionCheckURL;
    }

    public String toString()
    {
        // Addresses are joined with ", " inside brackets, and the URL goes through
        // WtcString.quote.
        StringBuffer sb = new StringBuffer("{inetSocketAddresses=[");
        for (int i = 0; i < inetSocketAddresses.length; i++)
        {
            sb.append(i == 0 ? "" : ", ").append(inetSocketAddresses[i]);
        }
        return sb.append("], softwareVersionCheckURL=").append(WtcString.quote(softwareVersionCheckURL)).append('}').toString();
    }

    public static String toString(WtcProxyInfo[] proxyInfos)
    {
        // A null array prints as "null" and an empty one as "[]"; each element is rendered by the
        // instance toString.
        if (proxyInfos == null)
        {
            return "null";
        }
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < proxyInfos.length; i++)
        {
            sb.append(i == 0 ? "" : ", ").append(proxyInfos[i]);
        }
        return sb.append(']').toString();
    }
}
