package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

/**
 * A list of WtcpEndpointInfo: a 16-bit count, then each endpoint.
 */
public class WtcpEndpointInfoList extends WtcpList
{
	public WtcpEndpointInfoList()
	{
		super();
	}

	public WtcpEndpointInfoList(IWtcMemoryStream inputStream)
	{
		loadNetworkToHostOrder(inputStream);
	}

	protected IWtcpSendable loadElement(IWtcMemoryStream inputStream)
	{
		return new WtcpEndpointInfo(inputStream);
	}
}
