/*
 * Parses a call progress notice, a 32-bit call ID followed by one progress byte, and prints the
 * progress through the state-name lookup in WtcpConstants.
 */
package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.protocol.WtcpConstants;
import com.telraren.wave.thinclient.util.IWtcMemoryStream;

public class WtcpCallProgress implements IWtcpReceivable
{
	public int callId, progress;

	public WtcpCallProgress(IWtcMemoryStream inputStream)
	{
		loadNetworkToHostOrder(inputStream);
	}
	
	/**
	 * @see com.telraren.wave.thinclient.protocol.types.IWtcpReceivable#loadNetworkToHostOrder(com.telraren.wave.thinclient.util.IWtcMemoryStream)
	 */
	public void loadNetworkToHostOrder(IWtcMemoryStream inputStream)
	{
		callId = inputStream.readInt32();
		// The progress is a single byte read after the ID, and toString turns this raw value into
		// a state name via WtcpCallProgressState.
		progress = inputStream.readInt8();
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append('{');
		sb.append("callId=").append(callId).append(", ");
		sb.append("progress=").append(WtcpConstants.WtcpCallProgressState.toString(progress));
		sb.append('}');

		return sb.toString();
	}
}
