package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

/**
 * A list of WtcpChannelInfo: a 16-bit count, then each channel.
 */
public class WtcpChannelInfoList extends WtcpList
{
	public WtcpChannelInfoList()
	{
		super();
	}

	public WtcpChannelInfoList(IWtcMemoryStream inputStream)
	{
		loadNetworkToHostOrder(inputStream);
	}

	protected IWtcpSendable loadElement(IWtcMemoryStream inputStream)
	{
		return new WtcpChannelInfo(inputStream);
	}
}
