package com.telraren.wave.thinclient.media;

import com.telraren.wave.thinclient.logging.WtcLog;

/**
 * No compression: each 16-bit sample is copied to two bytes, most significant first, and back.
 * 8000 Hz, 20 ms frames of 160 samples (320 bytes).
 */
public class WtcMediaCodecRawCopy extends WtcMediaCodec
{
	private static final String TAG = WtcLog.TAG(WtcMediaCodecRawCopy.class);

	@Override
	public String getName()
	{
		return TAG;
	}

	@Override
	public int getSampleRate()
	{
		return 8000;
	}

	@Override
	public int getMillisecondsPerFrame()
	{
		return 20;
	}

	@Override
	public int getBytesPerFrame()
	{
		return 320;
	}

	@Override
	protected boolean initialize()
	{
		return true;
	}

	@Override
	public void close(){}

	/**
	 * Copies as many of the samples as encodedData has room for; returns the bytes written.
	 */
	@Override
	public int encode(short[] audio, int offset, int length, byte[] encodedData)
	{
		int count = Math.min(length, encodedData.length / 2);
		for (int i = 0; i < count; i++)
		{
			short sample = audio[offset + i];
			encodedData[2 * i] = (byte)(sample >> 8);
			encodedData[2 * i + 1] = (byte)sample;
		}
		return count * 2;
	}

	/**
	 * Returns the samples written, as many as decodedAudio has room for.
	 */
	@Override
	public int decode(byte[] encodedData, int encodedLength, short[] decodedAudio)
	{
		int count = Math.min(encodedLength / 2, decodedAudio.length);
		for (int i = 0; i < count; i++)
		{
			decodedAudio[i] = (short)((encodedData[2 * i] << 8) | (encodedData[2 * i + 1] & 0xff));
		}
		return count;
	}
}
