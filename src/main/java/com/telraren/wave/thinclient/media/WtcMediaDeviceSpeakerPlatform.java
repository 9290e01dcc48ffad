package com.telraren.wave.thinclient.media;

import android.media.AudioFormat;
import android.media.AudioManager;

import com.telraren.wave.thinclient.logging.WtcLog;

@SuppressWarnings("JavadocReference")
public class WtcMediaDeviceSpeakerPlatform extends WtcMediaDeviceSpeaker {

    private static final String TAG = WtcLog.TAG(WtcMediaDeviceSpeakerPlatform.class);

    /**
     * This class's own lock, guarding mThreadAudioPlayer.
     */
    private final Object mSyncState = new Object();

    private static final int AUDIO_PLAYER_SAMPLE_RATE = 8000;
    private static final int AUDIO_PLAYER_CHANNEL_CONFIG = AudioFormat.CHANNEL_OUT_MONO;
    private static final int AUDIO_PLAYER_ENCODING_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    private int mStreamType;
    private Thread mThreadAudioPlayer;

    // -------- WRAPPER CLASS FOR AudioPlayer --------
    public WtcMediaDeviceSpeakerPlatform(WtcMediaCodec mediaDecoder) {
        setMediaDecoder(mediaDecoder);

        // everything is normal stream type for Android
        mStreamType = AudioManager.STREAM_MUSIC;

        // verify tunable configuration
        try {
            // The result is discarded. The call only rejects an unsupported stream, rate, channel
            // or encoding combination at construction.
            AudioPlayer.findMinBufferSizeInBytes(
                    getStreamType(),
                    AUDIO_PLAYER_SAMPLE_RATE,
                    AUDIO_PLAYER_CHANNEL_CONFIG,
                    AUDIO_PLAYER_ENCODING_FORMAT, 10);
        } catch (IllegalArgumentException e) {
            WtcLog.error(TAG, "Error calculating speaker buffer size", e);
            throw e;
        }
    }

    // -------- ACCESSORS --------

    public int getStreamType() {
        return mStreamType;
    }

    @Override
    public void setVolume(int level) {
        // not supported
    }

    @Override
    public int getVolume() {
        return -1; // not supported
    }

    // -------- STATE CALLBACKS AND BUFFERS --------

    @Override
    public boolean isOpen() {
        synchronized(mSyncState) {
            // Open means the player thread is alive.
            return ((mThreadAudioPlayer != null) && mThreadAudioPlayer.isAlive());
        }
    }

    @Override
    protected void open() throws WtcMediaExceptionPlatform {
        try {
            WtcLog.debug(TAG, "+open()");

            synchronized(mSyncState) {
                // onSpeakerOpening fires before the player exists, while the lock is held.
                super.open(); // invokes onSpeakerOpening

                // make a new AudioPlayer
                AudioPlayer audioPlayer = new AudioPlayer(
                        mStreamType,
                        AUDIO_PLAYER_SAMPLE_RATE,
                        AUDIO_PLAYER_CHANNEL_CONFIG,
                        AUDIO_PLAYER_ENCODING_FORMAT) {
                    // overrides
                    @Override
                    protected void onAudioPlayerStarted(int bufferLength) {
                    }

                    @Override
                    protected void onAudioPlayerStopped(Exception error) {
                        // Every stop of the current player goes through close; an exception marks
                        // the close as an error. A player that a close already replaced leaves the
                        // speaker alone.
                        synchronized (mSyncState) {
                            if (Thread.currentThread() == mThreadAudioPlayer)
                                close(error != null);
                        }
                    }

                    @Override
                    protected int onAudioPlayerGetBuffer(
                            short[] bufferDecoded)
                            throws InterruptedException {
                        // WARNING - May throw InterruptedException!!!

                        // delegate
                        int shortsDecoded = dequeueDecoded(bufferDecoded);
                        if (shortsDecoded == -1) {
                            WtcLog.warn(TAG, "dequeueDecoded timeout (>" +
                                    getAutoCloseTimeout() + "ms)");
                            // A timeout is passed to the player as zero shorts rather than -1.
                            shortsDecoded = 0;
                        }

                        // return shorts decoded
                        return shortsDecoded;
                    }
                }; // new AudioPlayer

                // start player
                mThreadAudioPlayer = new Thread(audioPlayer, "AudioPlayer");
                mThreadAudioPlayer.start();

            } // synchronized(mSyncState)
        } finally {
            WtcLog.debug(TAG, "-open()");
        }
    }

    @Override
    public void close(boolean error) {
        // close is always allowed, even if closing or closed
        try {
            WtcLog.debug(TAG, "+close(error=" + error + ')');

            synchronized (mSyncState) {
                // can never block for this, so go ahead and call methods
                if (mThreadAudioPlayer != null) {
                    // Wakes the player thread if it is waiting in dequeueDecoded.
                    mThreadAudioPlayer.interrupt();
                    mThreadAudioPlayer = null;
                }

                // Runs after the thread field is nulled, so isOpen already reports false when
                // onSpeakerClosed is invoked.
                super.close(error); // invokes onSpeakerClosed
            }

        } finally {
            WtcLog.debug(TAG, "-close(error=" + error + ')');
        }
    }
}
