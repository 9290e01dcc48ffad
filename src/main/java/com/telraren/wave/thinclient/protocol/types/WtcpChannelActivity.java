/*
 * Parses a channel activity notice from the stream in a fixed order: channel ID, flags, an
 * endpoint count, then a list of the active endpoints.
 */
package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

public class WtcpChannelActivity implements IWtcpReceivable
{
	public int channelId, channelFlags;
	public short endpointCount;
	public WtcpEndpointInfoList activityEndpoints;
	
	public WtcpChannelActivity(IWtcMemoryStream inputStream)
	{
		loadNetworkToHostOrder(inputStream);
	}
	
	/**
	 * @see com.telraren.wave.thinclient.protocol.types.IWtcpReceivable#loadNetworkToHostOrder(com.telraren.wave.thinclient.util.IWtcMemoryStream)
	 */
	public void loadNetworkToHostOrder(IWtcMemoryStream inputStream)
	{
		channelId = inputStream.readInt32();
		channelFlags = inputStream.readInt16();
		// endpointCount is read as its own field before the list, and WtcpEndpointInfoList then
		// parses itself from the same stream position, so this field is not derived from the list.
		endpointCount = inputStream.readInt16();
		activityEndpoints = new WtcpEndpointInfoList(inputStream);
	}

	public String toString()
	{
		return new StringBuffer().append('{')
		         .append("channelId=").append(channelId).append(',')
		         .append("channelFlags=").append(channelFlags).append(',')
		         .append("endpointCount=").append(endpointCount).append(',')
		         .append("activityEndpoints=").append(activityEndpoints)
		       .append('}').toString();
	}
}
