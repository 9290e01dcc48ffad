package com.telraren.wave.thinclient.media;

import android.media.AudioFormat;
import android.media.MediaRecorder;

import com.telraren.wave.thinclient.logging.WtcLog;

@SuppressWarnings("JavadocReference")
public class WtcMediaDeviceMicrophonePlatform extends WtcMediaDeviceMicrophone {

    private static final String TAG = WtcLog.TAG(WtcMediaDeviceMicrophonePlatform.class);
    private static final boolean DBG = true; // turn on verbose debugging if you make changes!
    private static final boolean VDBG = false; // turn on verbose debugging if you make changes!

    private int mAudioSource;
    private AudioRecorder mAudioRecorder;
    private Thread mThreadAudioRecorder;
    private boolean mIsOpening;

    private static final int AUDIO_RECORDER_SAMPLE_RATE = 8000;
    private static final int AUDIO_RECORDER_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_RECORDER_ENCODING_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    // -------- WRAPPER CLASS FOR AudioRecorder --------
    public WtcMediaDeviceMicrophonePlatform(WtcMediaCodec mediaEncoder) {
        // finish class initialization
        setMediaEncoder(mediaEncoder);

        // everything is normal source for Android
        mAudioSource = MediaRecorder.AudioSource.MIC;

        // verify tunable configuration
        try {
            // The returned size is discarded. The call only validates this source, rate, channel
            // and encoding combination, so a bad constant fails here at construction instead of
            // later at open.
            AudioRecorder.findMinBufferSizeInBytes(
                    mAudioSource,
                    AUDIO_RECORDER_SAMPLE_RATE,
                    AUDIO_RECORDER_CHANNEL_CONFIG,
                    AUDIO_RECORDER_ENCODING_FORMAT, 10);
        } catch (IllegalArgumentException e) {
            WtcLog.error(TAG, "Error calculating microphone buffer size", e);
            // Rethrown after logging, so no instance exists with a configuration the recorder
            // would reject.
            throw e;
        }
    }

    // -------- ACCESSORS --------
    // IWtcMediaDevice
    public int getAudioSource() {
        return mAudioSource;
    }

    @Override
    public void setLevel(int level) {
        // TODO Add AudioRecorder volume control
    }

    @Override
    public int getLevel() {
        // TODO Add AudioRecorder volume control
        return -1; // not supported
    }

    // -------- STATE CALLBACKS AND BUFFERS --------
    // IWtcMediaDevice
    @Override
    public boolean isOpen() {
        // Open means the recorder thread is running. mIsOpening is not consulted, and the result
        // turns false once the thread's run method returns.
        synchronized (mSyncState) {
            return ((mThreadAudioRecorder != null) && mThreadAudioRecorder.isAlive());
        }
    }

    @Override
    public boolean open(Runnable runAfterOpened) {
        try {
            if (DBG) WtcLog.debug(TAG, "+open(runAfterOpened=" + runAfterOpened + ')');

            synchronized(mSyncState) {
                // call super(...) to verify state and set runAfterOpened
                // return true if open is not needed (already opened or opening)
                if (super.open(runAfterOpened)) {
                    // The base class reports that no open is needed, so no second recorder or
                    // thread is created.
                    return true;
                }

                // make a new AudioRecorder
                int codecBytesPerAudioFrame = mMediaEncoder.getBytesPerFrame();
                mAudioRecorder = new AudioRecorder(
                        mAudioSource,
                        AUDIO_RECORDER_SAMPLE_RATE,
                        AUDIO_RECORDER_CHANNEL_CONFIG,
                        AUDIO_RECORDER_ENCODING_FORMAT,
                        codecBytesPerAudioFrame) {
                    // private
                    byte[] bufferEncoded;

                    // overrides
                    @Override
                    protected void onAudioRecorderStarted(int bufferLength) {
                        // Allocated once per start at two bytes per sample the recorder reports,
                        // what raw copy writes for a full read, then reused for every encoded frame.
                        bufferEncoded = new byte[2 * bufferLength];
                        onMicrophoneOpened();
                    }

                    @Override
                    protected void onAudioRecorderStopped(Exception error) {
                        // The base call runs first so state is already updated when
                        // onMicrophoneClosed reports the close.
                        super.onAudioRecorderStopped(error); // sets state
                        onMicrophoneClosed(error != null);
                        bufferEncoded = null;
                    }

                    @Override
                    protected int onAudioRecorderGotBuffer(
                            short[] bufferUnencoded,
                            int offsetUnencoded,
                            int lengthUnencoded) throws InterruptedException {
                        // WARNING - May throw InterruptedException!!!

                        // encode buffer
                        int lengthEncoded = encode(
                                bufferUnencoded,
                                offsetUnencoded,
                                lengthUnencoded,
                                bufferEncoded);

                        // deliver encoded buffer
                        if (lengthEncoded > 0) {
                            // The same array is refilled for the next frame, so the listener must
                            // use or copy the bytes before returning.
                            onMicrophoneBuffer(bufferEncoded, 0, lengthEncoded);
                        } else {
                            // Nothing is delivered for a zero or negative length, but that length
                            // is still returned to the recorder.
                            WtcLog.warn(TAG, "encode(...) returned 0 bytes");
                        }

                        // return bytes encoded
                        return lengthEncoded;
                    }
                }; // new AudioRecorder

                // start recorder
                mThreadAudioRecorder = new Thread(mAudioRecorder, "AudioRecorder");
                if (DBG) WtcLog.debug(TAG, "+mThreadAudioRecorder.start()");
                mThreadAudioRecorder.start();
                if (DBG) WtcLog.debug(TAG, "-mThreadAudioRecorder.start()");

                // Set only after the thread has started. close() checks this flag so a close
                // arriving while opening still tears down the recorder, even when super.close says
                // nothing needs closing.
                mIsOpening = true;

                return false;
            }
        } finally {
            if (DBG) WtcLog.debug(TAG, "-open(runAfterOpened=" + runAfterOpened + ')');
        }
    }

    @Override
    public boolean close(boolean error, Runnable runAfterClosed) {
        // close is always allowed, even if closing or closed

        String sig = "close(error=" + error + ", runAfterClosed=" + runAfterClosed + ')';

        try {
            if (DBG) {
                if (error) {
                    WtcLog.error(TAG, '+' + sig);
                } else {
                    WtcLog.debug(TAG, '+' + sig);
                }
            }

            synchronized (mSyncState) {
                // call super(...) to set state and return true if close is not needed
                if (super.close(error, runAfterClosed) && !mIsOpening) {
                    // Skipped only when the base class needs no close and no open is pending.
                    return true;
                }

                // can never block for this, so go ahead and call methods
                if (mAudioRecorder != null) {
                    if (DBG) WtcLog.debug(TAG, "+mAudioRecorder.stop()");
                    // Stop comes before interrupt. Both fields are nulled so the next open builds
                    // a fresh recorder and thread.
                    mAudioRecorder.stop();
                    if (DBG) WtcLog.debug(TAG, "-mAudioRecorder.stop()");
                    mAudioRecorder = null;
                }
                if (mThreadAudioRecorder != null) {
                    if (DBG) WtcLog.debug(TAG, "+mThreadAudioRecorder.interrupt()");
                    // Wakes the recorder thread if it is blocked inside onAudioRecorderGotBuffer,
                    // which may throw InterruptedException.
                    mThreadAudioRecorder.interrupt();
                    if (DBG) WtcLog.debug(TAG, "-mThreadAudioRecorder.interrupt()");
                    mThreadAudioRecorder = null;
                }

                mIsOpening = false;
                return false;
            }
        } finally {
            if (DBG) {
                if (error) {
                    WtcLog.error(TAG, '-' + sig);
                } else {
                    WtcLog.debug(TAG, '-' + sig);
                }
            }
        }
    }
}
