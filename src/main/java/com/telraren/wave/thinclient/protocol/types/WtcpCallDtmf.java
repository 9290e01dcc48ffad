/*
 * Decodes a DTMF notice for a call from a network-ordered stream; the constructor loads the fields
 * at once, and toString renders them for logging with the digits quoted.
 */
package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;
import com.telraren.wave.thinclient.util.WtcString;

public class WtcpCallDtmf implements IWtcpReceivable
{
	public int callId;
	public String digits;

	public WtcpCallDtmf(IWtcMemoryStream inputStream)
	{
		loadNetworkToHostOrder(inputStream);
	}

	/**
	 * @see com.telraren.wave.thinclient.protocol.types.IWtcpReceivable#loadNetworkToHostOrder(com.telraren.wave.thinclient.util.IWtcMemoryStream)
	 */
	public void loadNetworkToHostOrder(IWtcMemoryStream inputStream)
	{
		// The call ID is read before the digit string, and swapping these reads would misparse the
		// stream.
		callId = inputStream.readInt32();
		digits = inputStream.readString();
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append('{');
		sb.append("callId=").append(callId).append(", ");
		sb.append("digits=").append(WtcString.quote(digits));
		sb.append('}');

		return sb.toString();
	}
}
