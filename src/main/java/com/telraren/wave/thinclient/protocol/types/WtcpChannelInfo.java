/*
 * Carries one channel's id, flags and name through a memory stream, reading and writing them in
 * that fixed order: two 32-bit ints, then a length-prefixed string.
 */
package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;
import com.telraren.wave.thinclient.util.WtcString;

/**
 * A channel: 32-bit id, 32-bit flags, name.
 */
public class WtcpChannelInfo implements IWtcpSendable, IWtcpReceivable
{
	public int id, flags;
	public String name;

	public WtcpChannelInfo(int id, int flags, String name)
	{
		this.id = id;
		this.flags = flags;
		this.name = name;
	}

	public WtcpChannelInfo(IWtcMemoryStream inputStream)
	{
		loadNetworkToHostOrder(inputStream);
	}

	public void loadNetworkToHostOrder(IWtcMemoryStream inputStream)
	{
		id = inputStream.readInt32();
		flags = inputStream.readInt32();
		name = inputStream.readString();
	}

	public void dumpHostToNetworkOrder(IWtcMemoryStream outputStream)
	{
		outputStream.writeInt32(id);
		outputStream.writeInt32(flags);
		outputStream.writeString(name);
	}

	public String toString()
	{
		// The name goes through WtcString.quote, so a null name prints as the bare word null,
		// while id and flags print as plain decimals.
		return "{id=" + id + ", flags=" + flags + ", name=" + WtcString.quote(name) + '}';
	}
}
