/*
 * Adapts GSMCodec to WtcMediaCodec. The frame figures are constants here, while initialize, close,
 * encode and decode pass straight through to the one codec instance this object holds for its
 * whole life.
 */
package com.telraren.wave.thinclient.media;

import com.telraren.wave.thinclient.logging.WtcLog;

/**
 * GSM 06.10 through GSMCodec: 8000 Hz, 20 ms frames of 160 samples (320 bytes before coding),
 * each coded to 33 bytes.
 */
public class WtcMediaCodecGSMPlatform extends WtcMediaCodec
{
	private static final String TAG = WtcLog.TAG(WtcMediaCodecGSMPlatform.class);

	private final GSMCodec mCodec = new GSMCodec();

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
		// This is the size of one frame of 16-bit PCM before coding, not the size of the coded
		// frame.
		return 320;
	}

	@Override
	protected boolean initialize()
	{
		return mCodec.initialize();
	}

	@Override
	public void close()
	{
		mCodec.close();
	}

	@Override
	public int encode(short[] audio, int offset, int length, byte[] encodedData)
	{
		return mCodec.encode(audio, offset, length, encodedData);
	}

	@Override
	public int decode(byte[] encodedData, int encodedLength, short[] decodedAudio)
	{
		return mCodec.decode(encodedData, encodedLength, decodedAudio);
	}
}
