/*
 * Parses the properties of one endpoint: its ID string, followed by a key-value list that decodes
 * itself from the same stream.
 */
package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;
import com.telraren.wave.thinclient.util.WtcString;

public class WtcpEndpointProperties implements IWtcpReceivable
{
	public String endpointId;
	public WtcpKeyValueList properties;
	
	public WtcpEndpointProperties(IWtcMemoryStream inputStream)
	{
		loadNetworkToHostOrder(inputStream);
	}
	
	/**
	 * @see com.telraren.wave.thinclient.protocol.types.IWtcpReceivable#loadNetworkToHostOrder(com.telraren.wave.thinclient.util.IWtcMemoryStream)
	 */
	public void loadNetworkToHostOrder(IWtcMemoryStream inputStream)
	{
		endpointId = inputStream.readString();
		// The list reads its own 16-bit item count and string pairs, so anything read after this
		// object starts past the whole list.
		properties = new WtcpKeyValueList(inputStream);
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append('{');
		sb.append("endpointId=").append(WtcString.quote(endpointId)).append(", ");
		sb.append("properties=").append(properties);
		sb.append('}');
		return sb.toString();
	}
}
