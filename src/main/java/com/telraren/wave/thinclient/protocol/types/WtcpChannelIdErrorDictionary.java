/*
 * Decodes and encodes a table from channel id to error code, kept in the Hashtable it extends.
 * Each entry on the stream is a 32-bit id followed by the code that WtcpErrorCode reads.
 */
package com.telraren.wave.thinclient.protocol.types;

import com.telraren.wave.thinclient.protocol.WtcpConstants;
import com.telraren.wave.thinclient.util.IWtcMemoryStream;
import com.telraren.wave.thinclient.util.WtcInt32;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Maps WtcInt32 channel ids to WtcpErrorCode: a 16-bit count, then each 32-bit id followed by its
 * error code (one byte, two for code 32).
 */
public class WtcpChannelIdErrorDictionary extends Hashtable implements IWtcpSendable, IWtcpReceivable
{
	public WtcpChannelIdErrorDictionary()
	{
		super();
	}

	public WtcpChannelIdErrorDictionary(IWtcMemoryStream inputStream)
	{
		loadNetworkToHostOrder(inputStream);
	}

	public void loadNetworkToHostOrder(IWtcMemoryStream inputStream)
	{
		int count = inputStream.readInt16();
		for (int i = 0; i < count; i++)
		{
			// A cached id gives one shared WtcInt32 per value, and WtcInt32 compares by value, so
			// a lookup with any WtcInt32 of the same id still finds the entry.
			WtcInt32 channelId = WtcInt32.valueOf(inputStream.readInt32(), true);
			put(channelId, new WtcpErrorCode(inputStream));
		}
	}

	public void dumpHostToNetworkOrder(IWtcMemoryStream outputStream)
	{
		outputStream.writeInt16((short)size());
		// Hashtable enumeration order is unspecified, so entries need not be written in the order
		// they were read.
		for (Enumeration keys = keys(); keys.hasMoreElements(); )
		{
			WtcInt32 channelId = (WtcInt32)keys.nextElement();
			WtcpErrorCode errorCode = (WtcpErrorCode)get(channelId);
			outputStream.writeInt32(channelId.value);
			outputStream.writeInt8((byte)errorCode.getErrorCode());
			if (errorCode.getErrorCode() == WtcpConstants.WtcpErrorCodes.EXTENDED)
			{
				outputStream.writeInt8((byte)errorCode.getSubErrorCode());
			}
		}
	}
}
