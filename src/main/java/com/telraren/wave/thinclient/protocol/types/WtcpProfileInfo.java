/*
 * Carries one profile as two length-prefixed strings, id then name, read in the same order
 * dumpHostToNetworkOrder writes them.
 */
package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;
import com.telraren.wave.thinclient.util.WtcString;

/**
 * A profile: id, name.
 */
public class WtcpProfileInfo implements IWtcpSendable, IWtcpReceivable
{
	public String id, name;

	public WtcpProfileInfo(String id, String name)
	{
		this.id = id;
		this.name = name;
	}

	public WtcpProfileInfo(IWtcMemoryStream inputStream)
	{
		loadNetworkToHostOrder(inputStream);
	}

	public void loadNetworkToHostOrder(IWtcMemoryStream inputStream)
	{
		id = inputStream.readString();
		name = inputStream.readString();
	}

	public void dumpHostToNetworkOrder(IWtcMemoryStream outputStream)
	{
		outputStream.writeString(id);
		outputStream.writeString(name);
	}

	public String toString()
	{
		// Both fields go through WtcString.quote, so null prints as null and any other value
		// appears in double quotes, e.g. {id="dispatch", name=null}.
		return "{id=" + WtcString.quote(id) + ", name=" + WtcString.quote(name) + '}';
	}
}
