package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

import java.util.Vector;

/**
 * A list of WtcpProfileInfo: a 16-bit count, then each element.
 */
public class WtcpProfileInfoList extends Vector implements IWtcpSendable, IWtcpReceivable
{
	public WtcpProfileInfoList()
	{
		super();
	}

	public WtcpProfileInfoList(IWtcMemoryStream inputStream)
	{
		loadNetworkToHostOrder(inputStream);
	}

	public void loadNetworkToHostOrder(IWtcMemoryStream inputStream)
	{
		int count = inputStream.readInt16();
		for (int i = 0; i < count; i++)
		{
			addElement(new WtcpProfileInfo(inputStream));
		}
	}

	public void dumpHostToNetworkOrder(IWtcMemoryStream outputStream)
	{
		outputStream.writeInt16((short)size());
		for (int i = 0; i < size(); i++)
		{
			((WtcpProfileInfo)elementAt(i)).dumpHostToNetworkOrder(outputStream);
		}
	}
}
