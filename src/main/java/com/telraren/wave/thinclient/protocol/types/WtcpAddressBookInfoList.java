package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

import java.util.Vector;

/**
 * A list of WtcpAddressBookInfo: a 16-bit count, then each element.
 */
public class WtcpAddressBookInfoList extends Vector implements IWtcpSendable, IWtcpReceivable
{
	public WtcpAddressBookInfoList()
	{
		super();
	}

	public WtcpAddressBookInfoList(IWtcMemoryStream inputStream)
	{
		loadNetworkToHostOrder(inputStream);
	}

	public void loadNetworkToHostOrder(IWtcMemoryStream inputStream)
	{
		int count = inputStream.readInt16();
		for (int i = 0; i < count; i++)
		{
			addElement(new WtcpAddressBookInfo(inputStream));
		}
	}

	public void dumpHostToNetworkOrder(IWtcMemoryStream outputStream)
	{
		outputStream.writeInt16((short)size());
		for (int i = 0; i < size(); i++)
		{
			((WtcpAddressBookInfo)elementAt(i)).dumpHostToNetworkOrder(outputStream);
		}
	}
}
