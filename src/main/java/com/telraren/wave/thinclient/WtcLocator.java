package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.kexcrypto.WtcCryptoUtilPlatform;
import com.telraren.wave.thinclient.net.WtcInetSocketAddressPlatform;
import com.telraren.wave.thinclient.net.WtcNet;
import com.telraren.wave.thinclient.net.WtcUri;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Asks an http(s) locator which proxies to use. The reply is
 * <pre>
 * &lt;ServerResponse Error="0"&gt;
 *   &lt;ProxyInfo SoftwareVersionCheckURL="http://host/version"&gt;
 *     &lt;Address Host="host" Port="4502"/&gt; (one or more, tried in order)
 *   &lt;/ProxyInfo&gt; (one or more)
 * &lt;/ServerResponse&gt;
 * </pre>
 * and a failing locator answers just {@code <ServerResponse Error="n"/>} (see WtcLocatorErrorCodes).
 */
public class WtcLocator
{
    public static WtcLocatorResponse locateProxies(WtcUri uri) throws IOException, WtcLocatorException.WtcLocatorResponseInvalidException
    {
        Element root = WtcNet.makeRequestXml(verifyQuery(uri, "nonce", WtcCryptoUtilPlatform.getRandomInt64()));
        try
        {
            // A non-200 reply (null), a missing attribute or a bad number all make the reply invalid.
            if (root == null || !"ServerResponse".equals(root.getTagName()))
                throw new IllegalArgumentException("no ServerResponse");
            int errorCode = Integer.parseInt(root.getAttribute("Error"));
            NodeList proxyNodes = root.getElementsByTagName("ProxyInfo");
            WtcProxyInfo[] proxyInfos = new WtcProxyInfo[proxyNodes.getLength()];
            for (int i = 0; i < proxyInfos.length; i++)
            {
                Element proxyNode = (Element) proxyNodes.item(i);
                NodeList addressNodes = proxyNode.getElementsByTagName("Address");
                WtcInetSocketAddressPlatform[] addresses = new WtcInetSocketAddressPlatform[addressNodes.getLength()];
                for (int j = 0; j < addresses.length; j++)
                {
                    Element addressNode = (Element) addressNodes.item(j);
                    addresses[j] = new WtcInetSocketAddressPlatform(addressNode.getAttribute("Host"), Integer.parseInt(addressNode.getAttribute("Port")));
                }
                proxyInfos[i] = new WtcProxyInfo(addresses, proxyNode.getAttribute("SoftwareVersionCheckURL"));
            }
            return new WtcLocatorResponse(errorCode, proxyInfos);
        }
        catch (RuntimeException e)
        {
            throw new WtcLocatorException.WtcLocatorResponseInvalidException(e, null);
        }
    }

    /**
     * Appends a random nonce (hex) as query parameter name, so no cache between answers a query
     * twice alike.
     */
    public static WtcUri verifyQuery(WtcUri uri, String name, long nonce)
    {
        WtcUri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter(name, Long.toHexString(nonce));
        return builder.build();
    }
}
