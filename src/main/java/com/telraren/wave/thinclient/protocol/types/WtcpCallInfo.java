package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.util.IWtcMemoryStream;

/**
 * "Wave Transfer Control Protocol"'s call info type.
 * Required to inform the client about RingIn or call/call-invite status changes.
 */
public class WtcpCallInfo implements IWtcpReceivable
{
    /**
     * The call state.
     * @see WtcpErrorCode
     */
	public WtcpErrorCode errorCode;
    /**
     * The remote (participant) phone number.
     */
	public String remoteNumber;
    /**
     * The call ID.
     */
	public int callId;

    /**
     * Creates a new WtcpCallInfo by loading the values from the set binary
     * information source.
     * @param inputStream The binary information source.
     */
	public WtcpCallInfo(IWtcMemoryStream inputStream)
	{
		loadNetworkToHostOrder(inputStream);
	}

    /**
     * @see com.telraren.wave.thinclient.protocol.types.IWtcpReceivable#loadNetworkToHostOrder(com.telraren.wave.thinclient.util.IWtcMemoryStream)
     */
	public void loadNetworkToHostOrder(IWtcMemoryStream inputStream)
	{
		// The wire order is call ID, then remote number string, then error code. Because the error
		// code takes one or two bytes, this record has no fixed length.
		callId = inputStream.readInt32();
		remoteNumber = inputStream.readString();
		errorCode = new WtcpErrorCode(inputStream);
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		// Unlike the sibling types, this output has no surrounding braces and the number is not
		// quoted.
		sb.append("callId=").append(callId);
		sb.append(", remoteNumber=").append(remoteNumber);
		sb.append(", errorCode=").append(errorCode);

		return sb.toString();
	}
}
