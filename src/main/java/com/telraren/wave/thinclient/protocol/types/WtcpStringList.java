/*
 * Holds strings in the Vector it extends and moves them through a memory stream as a 16-bit count
 * followed by each length-prefixed string.
 */
package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

import java.util.Vector;

/**
 * A list of strings: a 16-bit count, then each string.
 */
public class WtcpStringList extends Vector implements IWtcpSendable, IWtcpReceivable
{
	public WtcpStringList(String[] strings)
	{
		super();
		// A null array throws here; an empty one gives an empty list, which is written as count 0.
		for (int i = 0; i < strings.length; i++)
		{
			addElement(strings[i]);
		}
	}

	public WtcpStringList(IWtcMemoryStream inputStream)
	{
		loadNetworkToHostOrder(inputStream);
	}

	public void loadNetworkToHostOrder(IWtcMemoryStream inputStream)
	{
		int count = inputStream.readInt16();
		for (int i = 0; i < count; i++)
		{
			addElement(inputStream.readString());
		}
	}

	public void dumpHostToNetworkOrder(IWtcMemoryStream outputStream)
	{
		outputStream.writeInt16((short)size());
		for (int i = 0; i < size(); i++)
		{
			outputStream.writeString((String)elementAt(i));
		}
	}
}
