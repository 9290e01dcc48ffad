/*
 * Base for the typed lists: loadNetworkToHostOrder reads a 16-bit count and calls the subclass's
 * loadElement once per element, while dumpHostToNetworkOrder writes the count and lets each
 * element write itself.
 */
package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

import java.util.Vector;

/**
 * A list of sendable elements: a 16-bit count, then each element.
 */
public abstract class WtcpList extends Vector implements IWtcpSendable, IWtcpReceivable
{
	protected abstract IWtcpSendable loadElement(IWtcMemoryStream inputStream);

	public void loadNetworkToHostOrder(IWtcMemoryStream inputStream)
	{
		int count = inputStream.readInt16();
		for (int i = 0; i < count; i++)
		{
			addElement(loadElement(inputStream));
		}
	}

	public void dumpHostToNetworkOrder(IWtcMemoryStream outputStream)
	{
		outputStream.writeInt16((short)size());
		for (int i = 0; i < size(); i++)
		{
			((IWtcpSendable)elementAt(i)).dumpHostToNetworkOrder(outputStream);
		}
	}
}
