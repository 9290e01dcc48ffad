/*
 * Carries one endpoint through a memory stream: a string id, 32-bit flags, then a string name,
 * read and written in that order. Unlike WtcpChannelInfo, the id here is text.
 */
package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;
import com.telraren.wave.thinclient.util.WtcString;

/**
 * An endpoint: id, 32-bit flags, name.
 */
public class WtcpEndpointInfo implements IWtcpSendable, IWtcpReceivable
{
	public String id, name;
	public int flags;

	public WtcpEndpointInfo(String id, int flags, String name)
	{
		this.id = id;
		this.flags = flags;
		this.name = name;
	}

	public WtcpEndpointInfo(IWtcMemoryStream inputStream)
	{
		loadNetworkToHostOrder(inputStream);
	}

	public void loadNetworkToHostOrder(IWtcMemoryStream inputStream)
	{
		id = inputStream.readString();
		flags = inputStream.readInt32();
		name = inputStream.readString();
	}

	public void dumpHostToNetworkOrder(IWtcMemoryStream outputStream)
	{
		outputStream.writeString(id);
		outputStream.writeInt32(flags);
		outputStream.writeString(name);
	}

	public String toString()
	{
		// Channel tests compare this text literally inside activity lists, so changing the format
		// or field order breaks their expected strings.
		return "{id=" + WtcString.quote(id) + ", flags=" + flags + ", name=" + WtcString.quote(name) + '}';
	}
}
