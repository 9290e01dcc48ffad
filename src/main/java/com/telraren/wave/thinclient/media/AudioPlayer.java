/*
 * Streams audio pulled from a subclass to an Android AudioTrack on the thread that calls run. run
 * probes for a working buffer size, opens a streaming track and reports the buffer length through
 * onAudioPlayerStarted. It then loops: onAudioPlayerGetBuffer fills the buffer and
 * AudioTrack.write plays it, until either returns zero or a negative code. Teardown always ends
 * with onAudioPlayerStopped, which receives the exception that ended playback, or null for a
 * normal end or an interrupt.
 */
package com.telraren.wave.thinclient.media;

import android.media.AudioTrack;

import com.telraren.wave.thinclient.logging.WtcLog;

import java.io.IOException;

public abstract class AudioPlayer implements Runnable
{
	private static final String TAG = WtcLog.TAG(AudioPlayer.class);
	private static final boolean DBG = true;
	private static final boolean VDBG = false;

	private final int mAudioStreamType;
	private final int mAudioSampleRate;
	private final int mAudioChannelConfig;
	private final int mAudioEncodingFormat;

	public AudioPlayer(int audioStreamType,
	                   int audioSampleRate,
	                   int audioChannelConfig,
	                   int audioEncodingFormat)
	{
		mAudioStreamType = audioStreamType;
		mAudioSampleRate = audioSampleRate;
		mAudioChannelConfig = audioChannelConfig;
		mAudioEncodingFormat = audioEncodingFormat;
	}

	/**
	 * Asks AudioTrack for its minimum size, then builds throwaway tracks at 1, 2, ... up to
	 * maxMultiplier-1 times that size and returns the first size that reaches STATE_INITIALIZED.
	 * With a minimum of 1600 and maxMultiplier 10, it tries 1600 up to 14400. It throws
	 * IllegalArgumentException if the minimum query fails or if no multiple works; with
	 * maxMultiplier 1 or less, no multiple is tried at all.
	 */
	public static int findMinBufferSizeInBytes(int audioStreamType,
	                                           int audioSampleRate,
	                                           int audioChannelConfig,
	                                           int audioEncodingFormat,
	                                           int maxMultiplier)
	                                               throws IllegalArgumentException
	{
		// Set up for finding a good buffer size
		WtcLog.debug(TAG, "audioStreamType=" + audioStreamType);
		WtcLog.debug(TAG, "audioSampleRate=" + audioSampleRate);
		WtcLog.debug(TAG, "audioChannelConfig=" + audioChannelConfig);
		WtcLog.debug(TAG, "audioEncodingFormat=" + audioEncodingFormat);
		int minBufferSize = 0, bufferSize = 0;
		minBufferSize = AudioTrack.getMinBufferSize(audioSampleRate, audioChannelConfig, audioEncodingFormat);
		if(minBufferSize == AudioTrack.ERROR_BAD_VALUE || minBufferSize == AudioTrack.ERROR)
			throw new IllegalArgumentException("getMinBufferSize(...)");
		WtcLog.info(TAG, "minBufferSize=" + minBufferSize);
		for(int multiplier = 1; multiplier < maxMultiplier; multiplier++)
		{
			// Create an AudioTrack to test the buffer size
			bufferSize = minBufferSize * multiplier;
			WtcLog.info(TAG, "Trying bufferSize=" + bufferSize + " (" + minBufferSize + " * " + multiplier + ")");
			AudioTrack audioTrack = null;
			try
			{
				audioTrack = new AudioTrack(audioStreamType,
				                            audioSampleRate,
				                            audioChannelConfig,
				                            audioEncodingFormat,
				                            bufferSize,
				                            AudioTrack.MODE_STREAM);
				// Check that the buffer size is OK
				if(audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
				{
					WtcLog.info(TAG, "Found bufferSize=" + bufferSize + " (" + minBufferSize + " * " + multiplier + ")");
					return bufferSize;
				}
			}
			catch(IllegalArgumentException ex)
			{
				// A constructor rejection only skips this multiple.
				WtcLog.warn(TAG, "findMinBufferSize - IllegalArgumentException", ex);
			}
			finally
			{
				// Clean up the AudioTrack that was just for testing
				if(audioTrack != null)
				{
					// This also runs on success, so the size returned belongs to a released test
					// track, and run builds its own track.
					audioTrack.release();
					audioTrack = null;
				}
			}
		}
		throw new IllegalArgumentException("Failed to initialize AudioTrack with bufferSize <= " + maxMultiplier + " * minBufferSize=" + minBufferSize);
	}

	/**
	 * Called once, after the track exists and before playback starts, with the number of shorts
	 * each onAudioPlayerGetBuffer call may fill.
	 */
	protected abstract void onAudioPlayerStarted(int bufferSizeInSamples);
	/**
	 * Returns how many shorts were placed in buffer. Returning 0 ends playback quietly, a negative
	 * value ends it as an error, and throwing InterruptedException ends it without one.
	 */
	protected abstract int onAudioPlayerGetBuffer(short[] buffer) throws InterruptedException;
	/**
	 * Always called last from run, with null unless some exception other than InterruptedException
	 * ended playback.
	 */
	protected abstract void onAudioPlayerStopped(Exception error);

	public void run()
	{
		AudioTrack audioTrack = null;
		Exception error = null;
		try
		{
			WtcLog.info(TAG, "+run()");
			
			int minBufferSizeInBytes = findMinBufferSizeInBytes(mAudioStreamType,
			                                                    mAudioSampleRate,
			                                                    mAudioChannelConfig,
			                                                    mAudioEncodingFormat,
			                                                    10);
			
			WtcLog.info(TAG, "+audioTrack = new AudioTrack(..., " + minBufferSizeInBytes + ", ...)");
			audioTrack = new AudioTrack(mAudioStreamType,
			                            mAudioSampleRate,
			                            mAudioChannelConfig,
			                            mAudioEncodingFormat,
			                            minBufferSizeInBytes,
			                            AudioTrack.MODE_STREAM);
			WtcLog.info(TAG, "-audioTrack = new AudioTrack(..., " + minBufferSizeInBytes + ", ...)");
			
			short[] buffer = new short[minBufferSizeInBytes];

			onAudioPlayerStarted(buffer.length);

			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

			audioTrack.play();

			String msg = null;
			// The first buffer is fetched before the loop. After that, a positive write result is
			// the cue to fetch the next buffer, and a write error code drops out of the loop into
			// the switch below.
			int length = onAudioPlayerGetBuffer(buffer);
			while(length > 0)
			{
				length = audioTrack.write(buffer, 0, length);

				if(length > 0)
				{
					length = onAudioPlayerGetBuffer(buffer);
				}
			}

			// length is now 0 or a negative code from either write or the subclass. Only 0 is a
			// normal end; any other value becomes an IOException, which the generic catch turns
			// into the reported error.
			switch(length)
			{
			case 0:
				WtcLog.warn(TAG, "run: length == 0; // ending playback");
				break;
			case AudioTrack.ERROR_BAD_VALUE:
				msg = "AudioTrack.ERROR_BAD_VALUE(" + length + ")";
				break;
			case AudioTrack.ERROR:
				msg = "AudioTrack.ERROR(" + length + ")";
				break;
			case AudioTrack.ERROR_INVALID_OPERATION:
				msg = "AudioTrack.ERROR_INVALID_OPERATION(" + length + ")";
				break;
			default:
				msg = "AudioTrack.ERROR UNKNOWN(" + length + ")";
				break;
			}
			if(msg != null)
			{
				WtcLog.error(TAG, msg);
				throw new IOException(msg);
			}
		}
		catch(InterruptedException ex)
		{
			// An interrupt is not reported, so error stays null.
			WtcLog.warn(TAG, "run: InterruptedException; ignoring");
		}
		catch(Exception ex)
		{
			if(DBG) WtcLog.error(TAG, "run: EXCEPTION", ex);
			error = ex;
		}
		finally
		{
			if(audioTrack != null)
			{
				try
				{
					// Flushes, stops only if the track is still initialized, then releases it. A
					// failure here is only logged, so onAudioPlayerStopped still runs.
					audioTrack.flush();
					if(audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
						audioTrack.stop();
					audioTrack.release();
					audioTrack = null;
				}
				catch(Exception ex2)
				{
					if(DBG) WtcLog.error(TAG, "run: EXCEPTION track.flush()/stop()/release()", ex2);
				}
			}
			onAudioPlayerStopped(error);
			WtcLog.info(TAG, "-run()");
		}
	}
}
