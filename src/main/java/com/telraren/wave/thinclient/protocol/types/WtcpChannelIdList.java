/*
 * Reads and writes channel ids as a 16-bit count followed by 32-bit values, holding them as
 * WtcInt32 in the Vector it extends.
 */
package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;
import com.telraren.wave.thinclient.util.WtcInt32;

import java.util.Vector;

/**
 * A list of WtcInt32 channel ids: a 16-bit count, then each 32-bit id.
 */
public class WtcpChannelIdList extends Vector implements IWtcpSendable, IWtcpReceivable
{
	public WtcpChannelIdList()
	{
		super();
	}

	public WtcpChannelIdList(IWtcMemoryStream inputStream)
	{
		loadNetworkToHostOrder(inputStream);
	}

	public void loadNetworkToHostOrder(IWtcMemoryStream inputStream)
	{
		int count = inputStream.readInt16();
		for (int i = 0; i < count; i++)
		{
			// Each id comes from the shared cache, so equal ids in the list are the same object.
			addElement(WtcInt32.valueOf(inputStream.readInt32(), true));
		}
	}

	public void dumpHostToNetworkOrder(IWtcMemoryStream outputStream)
	{
		outputStream.writeInt16((short)size());
		for (int i = 0; i < size(); i++)
		{
			outputStream.writeInt32(((WtcInt32)elementAt(i)).value);
		}
	}
}
