/*
 * Wraps the native methods of the gsmlib library as a codec. The constructor loads the library
 * through Codec and runs InitLib, which counts as success only when it returns 1. encode and
 * decode forward to the native calls and return 0 while the codec is uninitialized.
 */
package com.telraren.wave.thinclient.media;

import com.telraren.wave.thinclient.logging.WtcLog;

public class GSMCodec extends Codec
{
	private static final String TAG = WtcLog.TAG(GSMCodec.class);


	private static final String LIB_NAME = "GSM";
	private static final String LIB_PATH = "gsmlib";


	private native int InitLib();
	private native int Close();
	private native int Encode(short[] paudio, int sidx, int eidx, byte[] penc_data, int len);
	private native int Decode(byte[]  penc_data, int elen, short[] paudio, int len);



	public GSMCodec()
	{
		initialize();
	}

	@Override
	public String getName()
	{
		return LIB_NAME;
	}

    /**
     * Static, so every instance shares it: close on one instance makes encode and decode return 0
     * on all of them. A new instance or another initialize call runs InitLib again.
     */
    protected static boolean isInitialized = false;

    public boolean initialize()
    {
        if (loadLibrary(LIB_PATH))
        {
            if (!isInitialized)
            {
                try
                {
                    isInitialized = (InitLib() == 1);
                }
                catch (Exception ex)
                {
                    WtcLog.error(TAG, "EXCEPTION: Could not initialize " + LIB_PATH + " lib", ex);
                }
            }
        }
        return isInitialized;
    }

	public void close()
	{
		if (!isInitialized) return;

		Close();
		isInitialized = false;
	}

	public int encode(short[] audio, int offset, int length, byte[] encodedData)
	{
        if (!isInitialized) return 0;

		// Passes the full length of the output array as the capacity.
		return Encode(audio, offset, length, encodedData, encodedData.length);
	}
	
	public int decode(byte[] encodedData, int encodedLength, short[] decodedAudio)
	{
	    if (!isInitialized) return 0;

		return Decode(encodedData, encodedLength, decodedAudio, decodedAudio.length);
	}
}
