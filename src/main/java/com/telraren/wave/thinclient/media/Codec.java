/*
 * Loads a native library once for all codecs. isLoaded is one static flag, so after any successful
 * load later calls return true without loading anything, whatever libPath they name. A failed load
 * leaves the flag false, so the next call tries again.
 */
package com.telraren.wave.thinclient.media;

import com.telraren.wave.thinclient.logging.WtcLog;

public abstract class Codec
{
  private static final String TAG = WtcLog.TAG(Codec.class);


	private static boolean isLoaded = false;
	protected static boolean loadLibrary(String libPath)
	{
		if (!isLoaded)
		{
			try
			{
				System.loadLibrary(libPath);
				WtcLog.info(TAG, libPath + " lib loaded");
				isLoaded = true;
			}
			catch (UnsatisfiedLinkError ex)
			{
				WtcLog.error(TAG, "EXCEPTION: Could not load " + libPath + " lib", ex);
			}
		}
		else
		{
			WtcLog.warn(TAG, libPath + " lib already loaded");
		}
		return isLoaded;
	}


	public abstract String getName();
}
