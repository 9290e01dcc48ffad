/*
 * Raw-copy codec with a fixed format: 8000 Hz, 20 ms frames of 320 bytes, and no setup or
 * teardown.
 */
package com.telraren.wave.thinclient.media;

import com.telraren.wave.thinclient.logging.WtcLog;

public class WtcMediaCodecAmrPlatform extends WtcMediaCodecRawCopy
{
	private static final String TAG = WtcLog.TAG(WtcMediaCodecAmrPlatform.class);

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
	public int getByteCountForDuration(int duration, int minbuffSize)
	{
		return minbuffSize / 2;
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
}
