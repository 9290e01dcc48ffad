package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

/**
 * A list of WtcpProfileInfo: a 16-bit count, then each profile.
 */
public class WtcpProfileInfoList extends WtcpList
{
	public WtcpProfileInfoList()
	{
		super();
	}

	public WtcpProfileInfoList(IWtcMemoryStream inputStream)
	{
		loadNetworkToHostOrder(inputStream);
	}

	protected IWtcpSendable loadElement(IWtcMemoryStream inputStream)
	{
		return new WtcpProfileInfo(inputStream);
	}
}
