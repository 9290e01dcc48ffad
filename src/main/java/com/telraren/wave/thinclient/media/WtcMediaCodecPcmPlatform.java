/*
 * Names itself by its log tag and takes everything else from WtcMediaCodecRawCopy.
 */
package com.telraren.wave.thinclient.media;

import com.telraren.wave.thinclient.logging.WtcLog;

public class WtcMediaCodecPcmPlatform extends WtcMediaCodecRawCopy
{
	private static final String TAG = WtcLog.TAG(WtcMediaCodecPcmPlatform.class);

	@Override
	public String getName()
	{
		return TAG;
	}
}
