/*
 * Holds a call hang-up notice, built from a call ID and error code or parsed from a stream, where
 * the 32-bit call ID comes before an error code of one or two bytes.
 */
package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

public class WtcpCallHangup implements IWtcpReceivable
{
	public WtcpErrorCode errorCode;
	public int callId;
	
	/**
	 * No stream is read here, and errorCode is stored exactly as given, so it stays null if null
	 * is passed.
	 */
	public WtcpCallHangup(int callId, WtcpErrorCode errorCode)
	{
		this.callId    = callId;
		this.errorCode = errorCode;
	}
	
	public WtcpCallHangup(IWtcMemoryStream inputStream)
	{
		loadNetworkToHostOrder(inputStream);
	}
	
	/**
	 * @see com.telraren.wave.thinclient.protocol.types.IWtcpReceivable#loadNetworkToHostOrder(com.telraren.wave.thinclient.util.IWtcMemoryStream)
	 */
	public void loadNetworkToHostOrder(IWtcMemoryStream inputStream)
	{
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
