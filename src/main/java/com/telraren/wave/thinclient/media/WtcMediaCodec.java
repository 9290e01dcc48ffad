/*
 * Shared shape of audio codecs: format queries, setup and close, encode and decode, plus a
 * frame-aligned byte count for a time span.
 */
package com.telraren.wave.thinclient.media;

public abstract class WtcMediaCodec
{

	
	public abstract String getName();

	public abstract int getSampleRate();
	
	public abstract int getMillisecondsPerFrame();

	public abstract int getBytesPerFrame();

	/**
	 * Counts the whole frames in the duration; if that is under half of minBuffSize, it uses
	 * minBuffSize rounded up to whole frames instead. With 20 ms, 320-byte frames, 100 ms gives
	 * 1600 bytes. If minBuffSize is 4000, then 1600 < 2000, so 4000 is rounded up to 13 frames,
	 * giving 4160.
	 */
	public int getByteCountForDuration(int milliseconds, int minBuffSize)
	{
		int bytesPerFrame = getBytesPerFrame();
		int byteCountForDuration = (milliseconds / getMillisecondsPerFrame()) * bytesPerFrame;

		if(byteCountForDuration < minBuffSize / 2)
		{
			int imod = minBuffSize % bytesPerFrame;
			byteCountForDuration = ((minBuffSize / bytesPerFrame) * bytesPerFrame) + (imod > 0 ? bytesPerFrame : 0); 
		}
		
		return byteCountForDuration;
	}
	
	
	protected abstract boolean initialize();

	public abstract void close();

	public abstract int encode(short[] audio, int offset, int length, byte[] encodedData);
	public abstract int decode(byte[] encodedData, int encodedLength, short[] decodedAudio);
}
