package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

/**
 * "Wave Transfer Control Protocol"'s call answer type.
 * Required to inform the client about an scheduled or explicit call answer operation.
 */
public class WtcpCallAnswer implements IWtcpReceivable
{
    /**
     * The call state.
     * @see WtcpErrorCode
     */
	public WtcpErrorCode errorCode;
    /**
     * The call ID.
     */
	public int callId;

    /**
     * Creates a new WtcpCallAnswer by loading the values from the set binary
     * information source.
     * @param inputStream The binary information source.
     */
	public WtcpCallAnswer(IWtcMemoryStream inputStream)
	{
		// The stream is parsed at once and advanced past this record.
		loadNetworkToHostOrder(inputStream);
	}

    /**
     * @see com.telraren.wave.thinclient.protocol.types.IWtcpReceivable#loadNetworkToHostOrder(com.telraren.wave.thinclient.util.IWtcMemoryStream)
     */
	public void loadNetworkToHostOrder(IWtcMemoryStream inputStream)
	{
		// The wire order is a 32-bit call ID followed by the error code. The error code takes two
		// bytes when its value is 32 and one byte otherwise.
		callId = inputStream.readInt32();
		errorCode = new WtcpErrorCode(inputStream);
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append('{');
		sb.append("callId=").append(callId).append(", ");
		sb.append("errorCode=").append(errorCode);
		sb.append('}');

		return sb.toString();
	}
}
