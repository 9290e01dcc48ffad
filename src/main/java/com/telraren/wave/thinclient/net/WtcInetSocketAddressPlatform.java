/*
 * Socket address printed as numeric IP and port when the host resolved, else as host name and
 * port.
 */
package com.telraren.wave.thinclient.net;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class WtcInetSocketAddressPlatform extends InetSocketAddress
{
	//------------------ Constants ------------------
	
	private static final long serialVersionUID = -2330711109608212020L;



	//------------------ Constructors ------------------

	public WtcInetSocketAddressPlatform( final String host, final int port )
	{
		// The superclass resolves the host here; if that fails, getAddress() later returns null.
		super(host, port);
	}

	
	
	//------------------ Methods ------------------

	@Override
	public String toString()
	{
		final InetAddress address = getAddress();
		
		if ( address != null )
			// Prefer IP address over host name.
			return new StringBuffer(address.getHostAddress()).append(':').append(getPort()).toString();
		else
			return new StringBuffer(getHostName()).append(':').append(getPort()).toString();
	}
}
