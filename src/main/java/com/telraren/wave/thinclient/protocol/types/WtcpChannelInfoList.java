package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

import java.util.Vector;

/**
 * A list of WtcpChannelInfo: a 16-bit count, then each channel.
 */
public class WtcpChannelInfoList extends Vector implements IWtcpSendable, IWtcpReceivable
{
	public WtcpChannelInfoList()
	{
		super();
	}

	public WtcpChannelInfoList(IWtcMemoryStream inputStream)
	{
		loadNetworkToHostOrder(inputStream);
	}

	public void loadNetworkToHostOrder(IWtcMemoryStream inputStream)
	{
		int count = inputStream.readInt16();
		for (int i = 0; i < count; i++)
		{
			addElement(new WtcpChannelInfo(inputStream));
		}
	}

	public void dumpHostToNetworkOrder(IWtcMemoryStream outputStream)
	{
		outputStream.writeInt16((short)size());
		for (int i = 0; i < size(); i++)
		{
			((WtcpChannelInfo)elementAt(i)).dumpHostToNetworkOrder(outputStream);
		}
	}
}
