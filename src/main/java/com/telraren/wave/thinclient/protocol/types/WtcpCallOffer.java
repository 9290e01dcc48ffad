/*
 * Carries an incoming call offer through a memory stream: loadNetworkToHostOrder reads a 32-bit
 * call id followed by three strings, and dumpHostToNetworkOrder writes the same four fields in the
 * same order. A dump read back from the start gives the same values.
 */
package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;
import com.telraren.wave.thinclient.util.WtcString;

/**
 * An incoming call: 32-bit call ID, caller's name, caller's number, the called local line.
 */
public class WtcpCallOffer implements IWtcpSendable, IWtcpReceivable
{
	public int callId;
	public String fromName, fromNumber, toNumber;

	public WtcpCallOffer(int callId, String fromName, String fromNumber, String toNumber)
	{
		this.callId = callId;
		this.fromName = fromName;
		this.fromNumber = fromNumber;
		this.toNumber = toNumber;
	}

	public WtcpCallOffer(IWtcMemoryStream inputStream)
	{
		loadNetworkToHostOrder(inputStream);
	}

	public void loadNetworkToHostOrder(IWtcMemoryStream inputStream)
	{
		// The int comes first; a reader that began at a string would take the id's top two bytes
		// as that string's length.
		callId = inputStream.readInt32();
		fromName = inputStream.readString();
		fromNumber = inputStream.readString();
		toNumber = inputStream.readString();
	}

	public void dumpHostToNetworkOrder(IWtcMemoryStream outputStream)
	{
		outputStream.writeInt32(callId);
		outputStream.writeString(fromName);
		outputStream.writeString(fromNumber);
		outputStream.writeString(toNumber);
	}

	public String toString()
	{
		return "{callId=" + callId + ", fromName=" + WtcString.quote(fromName) + ", fromNumber=" + WtcString.quote(fromNumber)
				+ ", toNumber=" + WtcString.quote(toNumber) + '}';
	}
}
