/*
 * Holds one address-book entry and moves it through a memory stream: the stream constructor reads
 * it and dumpHostToNetworkOrder writes it, both as two length-prefixed strings with number first.
 */
package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;
import com.telraren.wave.thinclient.util.WtcString;

/**
 * An address book entry: number, name.
 */
public class WtcpAddressBookInfo implements IWtcpSendable, IWtcpReceivable
{
	public String number, name;

	public WtcpAddressBookInfo(String number, String name)
	{
		this.number = number;
		this.name = name;
	}

	public WtcpAddressBookInfo(IWtcMemoryStream inputStream)
	{
		loadNetworkToHostOrder(inputStream);
	}

	public void loadNetworkToHostOrder(IWtcMemoryStream inputStream)
	{
		// The reads must follow the write order below, or number and name would swap places.
		number = inputStream.readString();
		name = inputStream.readString();
	}

	public void dumpHostToNetworkOrder(IWtcMemoryStream outputStream)
	{
		outputStream.writeString(number);
		outputStream.writeString(name);
	}

	public String toString()
	{
		return "{number=" + WtcString.quote(number) + ", name=" + WtcString.quote(name) + '}';
	}
}
