/*
 * Captures audio from an Android AudioRecord on the thread that calls run and hands each read to a
 * subclass. run finds a workable buffer size, rounds it up to whole frames, creates the recorder,
 * reports the buffer length through onAudioRecorderStarted, then delivers each read through
 * onAudioRecorderGotBuffer. Another thread ends capture by calling stop, which clears
 * mIsRecording; the loop checks that flag before each read. Every exit passes through
 * onAudioRecorderStopped, whose base version stops and releases the recorder under
 * mSyncAudioRecord.
 */
package com.telraren.wave.thinclient.media;

import android.media.AudioRecord;

import com.telraren.wave.thinclient.logging.WtcLog;

import java.io.IOException;

public abstract class AudioRecorder implements Runnable
{
	private static final String TAG = WtcLog.TAG(AudioRecorder.class);
	private static final boolean DBG = true;
	private static final boolean VDBG = false;

	private final int mAudioSource;
	private final int mAudioSampleRate;
	private final int mAudioChannelConfig;
	private final int mAudioEncodingFormat;
	/**
	 * Frame size in bytes; run rounds the recorder buffer size up to a multiple of this value.
	 */
	private final int mAudioFrameBytes;

	/**
	 * Guards mAudioRecord and mIsRecording between the recording thread and callers of stop. The
	 * recording loop reads mIsRecording without it, so that field is volatile.
	 */
	private final Object mSyncAudioRecord = new Object();
	private AudioRecord mAudioRecord;
	private volatile boolean mIsRecording;

	public AudioRecorder(int audioSource,
	                     int audioSampleRate,
	                     int audioChannelConfig,
	                     int audioEncodingFormat,
	                     int audioFrameBytes)
	{
		mAudioSource = audioSource;
		mAudioSampleRate = audioSampleRate;
		mAudioChannelConfig = audioChannelConfig;
		mAudioEncodingFormat = audioEncodingFormat;
		mAudioFrameBytes = audioFrameBytes;
	}

	/**
	 * The same probe as the player's: it queries AudioRecord's minimum, then tests 1 to
	 * maxMultiplier-1 times that size with throwaway recorders, releasing each one and returning
	 * the first size that initializes. A failed minimum query throws IllegalArgumentException with
	 * no message; running out of multiples throws one that names the limit.
	 */
	public static int findMinBufferSizeInBytes(int audioSource,
	                                           int audioSampleRate,
	                                           int audioChannelConfig,
	                                           int audioEncodingFormat,
	                                           int maxMultiplier)
	                                               throws IllegalArgumentException
	{
		// Set up for finding a good buffer size
		WtcLog.debug(TAG, "audioSource=" + audioSource);
		WtcLog.debug(TAG, "audioSampleRate=" + audioSampleRate);
		WtcLog.debug(TAG, "audioChannelConfig=" + audioChannelConfig);
		WtcLog.debug(TAG, "audioEncodingFormat=" + audioEncodingFormat);
		int minBufferSize = 0, bufferSize = 0;
		minBufferSize = AudioRecord.getMinBufferSize(audioSampleRate, audioChannelConfig, audioEncodingFormat);
		if(minBufferSize == AudioRecord.ERROR_BAD_VALUE || minBufferSize == AudioRecord.ERROR)
			throw new IllegalArgumentException();
		WtcLog.info(TAG, "minBufferSize=" + minBufferSize);
		for(int multiplier = 1; multiplier < maxMultiplier; multiplier++)
		{
			// Create an AudioRecord object to test the buffer size
			bufferSize = minBufferSize * multiplier;
			WtcLog.info(TAG, "Trying bufferSize=" + bufferSize + " (" + minBufferSize + " * " + multiplier + ")");
			AudioRecord audioRecord = null;
			try
			{
				audioRecord = new AudioRecord(audioSource,
				                              audioSampleRate,
				                              audioChannelConfig,
				                              audioEncodingFormat,
				                              bufferSize);
				// Check that the buffer size is OK
				if(audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
				{
					WtcLog.info(TAG, "Found bufferSize=" + bufferSize + " (" + minBufferSize + " * " + multiplier + ")");
					return bufferSize;
				}
			}
			catch(IllegalArgumentException ex)
			{
				WtcLog.warn(TAG, "findMinBufferSize - IllegalArgumentException", ex);
			}
			finally
			{
				// Clean up the AudioRecord that was just for testing
				if(audioRecord != null)
				{
					audioRecord.release();
					audioRecord = null;
				}
			}
		}
		throw new IllegalArgumentException("Failed to initialize AudioRecord with bufferSize <= " + maxMultiplier + " * minBufferSize=" + minBufferSize);
	}

	/**
	 * Called once before recording starts, with the number of shorts each read can deliver.
	 */
	protected abstract void onAudioRecorderStarted(int bufferSizeInSamples);

	/**
	 * Receives the samples just read and returns a count. A positive value keeps recording, 0 ends
	 * it normally and a negative value ends it as an error. Unlike in the player, an
	 * InterruptedException thrown here is reported as the error.
	 */
	protected abstract int onAudioRecorderGotBuffer(short[] buffer, int offsetInSamples, int lengthInSamples) throws InterruptedException;

	/**
	 * The base version clears the flag and, under the lock, stops the recorder if it initialized
	 * and then releases it. An override has to call this or release the recorder itself.
	 * Afterwards mAudioRecord is null, so a second call leaves the recorder alone.
	 */
	protected void onAudioRecorderStopped(Exception e)
	{
		synchronized(mSyncAudioRecord)
		{
			mIsRecording = false;

			if(mAudioRecord != null)
			{
				WtcLog.info(TAG, "stop: mAudioRecord.getState() == " + mAudioRecord.getState());
				if(mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED)
				{
					WtcLog.info(TAG, "stop: +mAudioRecord.stop()");
					mAudioRecord.stop();
					WtcLog.info(TAG, "stop: -mAudioRecord.stop()");
				}

				WtcLog.info(TAG, "stop: +mAudioRecord.release()");
				mAudioRecord.release();
				WtcLog.info(TAG, "stop: -mAudioRecord.release()");
				mAudioRecord = null;
			}
		}
	}

	/**
	 * Only clears the flag. The recording thread notices before its next read, so a read already
	 * in progress finishes first, and run's teardown releases the recorder.
	 */
	public void stop()
	{
		WtcLog.info(TAG, "+stop()");
		synchronized(mSyncAudioRecord)
		{
			mIsRecording = false;
		}
		WtcLog.info(TAG, "-stop()");
	}


	public void run()
	{
		Exception error = null;
		try
		{
			WtcLog.info(TAG, "+run()");
			mIsRecording = true;

			int minBufferSizeInBytes = findMinBufferSizeInBytes(mAudioSource,
			                                                    mAudioSampleRate,
			                                                    mAudioChannelConfig,
			                                                    mAudioEncodingFormat,
			                                                    10);
			WtcLog.info(TAG, "minBufferSizeInBytes(ORIGINAL)=" + minBufferSizeInBytes);
			WtcLog.info(TAG, "mAudioFrameBytes=" + mAudioFrameBytes);
			// Rounds up to whole frames. A minimum of 1700 with 320-byte frames gives ceil(5.31) =
			// 6 frames, which is 1920 bytes; a minimum of 1600 stays 1600.
			minBufferSizeInBytes = ((int)Math.ceil((double)minBufferSizeInBytes / mAudioFrameBytes)) * mAudioFrameBytes;
			WtcLog.info(TAG, "minBufferSizeInBytes(FRAMED)=" + minBufferSizeInBytes);

			WtcLog.info(TAG, "+audioRecord = new AudioRecord(..., " + minBufferSizeInBytes + ")");
			mAudioRecord = new AudioRecord(mAudioSource,
			                               mAudioSampleRate,
			                               mAudioChannelConfig,
			                               mAudioEncodingFormat,
			                               minBufferSizeInBytes);
			WtcLog.info(TAG, "-audioRecord = new AudioRecord(..., " + minBufferSizeInBytes + ")");
			
			short[] buffer = new short[minBufferSizeInBytes];

			onAudioRecorderStarted(buffer.length);

			// We're important...
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);


			// length is set to the number of samples read
			mAudioRecord.startRecording();
			int length = 0;
			do
			{
				// stopped from outside; end without reporting an error
				if(!mIsRecording)
					return;
				// A positive read count goes to the subclass, whose return value then decides
				// whether the loop continues. A read of 0 or an error code stops the loop without
				// calling the subclass.
				length = mAudioRecord.read(buffer, 0, buffer.length);
				if(length > 0)
					length = onAudioRecorderGotBuffer(buffer, 0, length);
			}
			while(length > 0);

			String error_msg = null;
			// 0 is a normal end; each negative code becomes an IOException, which is caught below
			// and passed on as the error.
			switch(length)
			{
			case 0:
				WtcLog.warn(TAG, "length == 0; // ending recording");
				break;
			case AudioRecord.ERROR_BAD_VALUE:
				error_msg = "AudioRecord.ERROR_BAD_VALUE(" + length + ")";
				break;
			case AudioRecord.ERROR:
				error_msg = "AudioRecord.ERROR(" + length + ")";
				break;
			case AudioRecord.ERROR_INVALID_OPERATION:
				error_msg = "AudioRecord.ERROR_INVALID_OPERATION(" + length + ")";
				break;
			default:
				error_msg = "AudioRecord.ERROR UNKNOWN(" + length + ")";
				break;
			}

			if(error_msg != null)
			{
				WtcLog.error(TAG, error_msg);
				throw new IOException(error_msg);
			}
		}
		catch(Exception ex)
		{
			if(DBG) WtcLog.error(TAG, "run: EXCEPTION", ex);
			error = ex;
		}
		finally
		{
			// Reached on every exit, including the early return after stop and a failed probe that
			// happens before mAudioRecord exists.
			onAudioRecorderStopped(error);
			WtcLog.info(TAG, "-run()");
		}
	}
}
