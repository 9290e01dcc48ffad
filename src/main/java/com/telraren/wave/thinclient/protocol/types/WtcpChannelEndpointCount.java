/*
 * Parses a channel's endpoint and speaking counts, a 32-bit channel ID followed by two 16-bit
 * counts read in that order.
 */
package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

public class WtcpChannelEndpointCount implements IWtcpReceivable
{
	public int channelId;
	public short endpointCount, speakingCount;
	
	public WtcpChannelEndpointCount(IWtcMemoryStream inputStream)
	{
		loadNetworkToHostOrder(inputStream);
	}
	
	/**
	 * @see com.telraren.wave.thinclient.protocol.types.IWtcpReceivable#loadNetworkToHostOrder(com.telraren.wave.thinclient.util.IWtcMemoryStream)
	 */
	public void loadNetworkToHostOrder(IWtcMemoryStream inputStream)
	{
		channelId = inputStream.readInt32();
		// The two counts are read back to back after the ID, with endpoints first and then
		// speakers.
		endpointCount = inputStream.readInt16();
		speakingCount = inputStream.readInt16();
	}
}
