/*
 * Base for microphone devices. It holds the encoder, which defaults to a raw copy, and two
 * one-shot callbacks for open and close. open and close report at once when the device is already
 * in the requested state; otherwise the callback waits until a subclass calls onMicrophoneOpened
 * or onMicrophoneClosed. onMicrophoneBuffer passes encoded buffers to a buffer listener, and
 * static counters add up bytes across all instances.
 */
package com.telraren.wave.thinclient.media;

public abstract class WtcMediaDeviceMicrophone
{
	/**
	 * Static and summed over all instances; onMicrophoneBuffer adds each length it delivers.
	 */
	private static long sBytesCapturedLifetime = 0L;
	public static long getBytesCapturedLifetime() { return sBytesCapturedLifetime;	}
	private static long sBytesEncodedLifetime = 0L;
	public static long getBytesEncodedLifetime() { return sBytesEncodedLifetime;	}



	public abstract boolean isOpen();
	private Runnable mRunAfterOpened;
	private Runnable mRunAfterClosed;

	public abstract void setLevel(int percent);
	public abstract int getLevel();

	protected WtcMediaCodec mMediaEncoder;
	protected WtcMediaDeviceMicrophone()
	{
		setMediaEncoder(null);
	}
	/**
	 * A null encoder is replaced by a new raw-copy codec, so this setter never leaves
	 * mMediaEncoder null.
	 */
	public void setMediaEncoder(WtcMediaCodec mediaEncoder)
	{
		if (mediaEncoder == null)
		{
			mediaEncoder = new WtcMediaCodecRawCopy();
		}
		mMediaEncoder = mediaEncoder;
	}
	public WtcMediaCodec getMediaEncoder()
	{
		return mMediaEncoder;
	}


	protected final Object mSyncState = new Object();
	private IWtcMediaMicrophoneStateListener mListenerState = null;
	public interface IWtcMediaMicrophoneStateListener
	{
		void onMicrophoneOpened(Runnable runAfterOpened);
		void onMicrophoneClosed(boolean error, Runnable runAfterClosed);
	}
	public void setStateListener(IWtcMediaMicrophoneStateListener listener)
	{
		synchronized(mSyncState)
		{
			mListenerState = listener;
		}
	}
	/**
	 * Stores the callback. It reports opened and returns true only if isOpen() is already true.
	 */
	public boolean open(Runnable runAfterOpened)
	{
		synchronized(mSyncState)
		{
			mRunAfterOpened = runAfterOpened;

			if(isOpen())
			{
				onMicrophoneOpened();
				return true;
			}

			return false;
		}
	}
	/**
	 * Hands the pending callback to the state listener to run, or runs it directly when no
	 * listener is set. It then clears the callback so it is delivered at most once. The listener
	 * is called while mSyncState is held.
	 */
	protected void onMicrophoneOpened()
	{
		synchronized(mSyncState)
		{
			if(mListenerState != null)
				mListenerState.onMicrophoneOpened(mRunAfterOpened);
			else if(mRunAfterOpened != null)
				mRunAfterOpened.run();

			mRunAfterOpened = null;
		}
	}
	/**
	 * Mirrors open: stores the callback and, only if the device is already closed, reports closed
	 * at once and returns true.
	 */
	public boolean close(boolean error, Runnable runAfterClosed)
	{
		synchronized(mSyncState)
		{
			mRunAfterClosed = runAfterClosed;

			if(!isOpen())
			{
				onMicrophoneClosed(error);
				return true;
			}

			return false;
		}
	}
	protected void onMicrophoneClosed(boolean error)
	{
		synchronized(mSyncState)
		{
			if(mListenerState != null)
				mListenerState.onMicrophoneClosed(error, mRunAfterClosed);
			else if(mRunAfterClosed != null)
				mRunAfterClosed.run();

			mRunAfterClosed = null;
		}
	}



	protected final Object mSyncBuffer = new Object();
	private IWtcMediaMicrophoneBufferListener mListenerBuffer = null;
	public interface IWtcMediaMicrophoneBufferListener
	{
		void onMicrophoneBuffer(byte[] encodedData, int encodedOffset, int encodedLength);
	}

	public void setBufferListener(IWtcMediaMicrophoneBufferListener listener)
	{
		synchronized(mSyncBuffer)
		{
			mListenerBuffer = listener;
		}
	}

	/**
	 * The capture total grows even when no listener is set.
	 */
	public void onMicrophoneBuffer(byte[] encodedData, int encodedOffset, int encodedLength)
	{
		synchronized(mSyncBuffer)
		{
			sBytesCapturedLifetime += encodedLength;
			
			if(mListenerBuffer != null)
				mListenerBuffer.onMicrophoneBuffer(encodedData, encodedOffset, encodedLength);
		}
	}

	/**
	 * Adds the encoder's returned byte count to the static encode total.
	 */
	public int encode(short[] audio, int offset, int length, byte[] encodedData)
	{
		int bytesEncoded = mMediaEncoder.encode(audio, offset, length, encodedData);
		sBytesEncodedLifetime += bytesEncoded;
		return bytesEncoded;
	}
}
