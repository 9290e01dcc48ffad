package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

/**
 * A list of WtcpAddressBookInfo: a 16-bit count, then each entry.
 */
public class WtcpAddressBookInfoList extends WtcpList
{
	public WtcpAddressBookInfoList()
	{
		super();
	}

	public WtcpAddressBookInfoList(IWtcMemoryStream inputStream)
	{
		loadNetworkToHostOrder(inputStream);
	}

	protected IWtcpSendable loadElement(IWtcMemoryStream inputStream)
	{
		return new WtcpAddressBookInfo(inputStream);
	}
}
