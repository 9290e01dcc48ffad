package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

import java.util.Vector;

/**
 * A list of WtcpEndpointInfo: a 16-bit count, then each element.
 */
public class WtcpEndpointInfoList extends Vector implements IWtcpSendable, IWtcpReceivable
{
	public WtcpEndpointInfoList()
	{
		super();
	}

	public WtcpEndpointInfoList(IWtcMemoryStream inputStream)
	{
		loadNetworkToHostOrder(inputStream);
	}

	public void loadNetworkToHostOrder(IWtcMemoryStream inputStream)
	{
		int count = inputStream.readInt16();
		for (int i = 0; i < count; i++)
		{
			addElement(new WtcpEndpointInfo(inputStream));
		}
	}

	public void dumpHostToNetworkOrder(IWtcMemoryStream outputStream)
	{
		outputStream.writeInt16((short)size());
		for (int i = 0; i < size(); i++)
		{
			((WtcpEndpointInfo)elementAt(i)).dumpHostToNetworkOrder(outputStream);
		}
	}
}
