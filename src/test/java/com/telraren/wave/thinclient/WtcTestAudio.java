package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.media.WtcMediaDeviceSpeakerPlatform;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.shadows.ShadowAudioRecord;

/** Audio for tests under Robolectric: a microphone source paced like a real one and a speaker that keeps what it plays. */
public class WtcTestAudio
{
    /** 20 ms of a 500 Hz tone, whole periods, so every frame is the same. */
    public static final short[] FRAME = new short[160];
    static
    {
        for (int i = 0; i < FRAME.length; i++)
            FRAME[i] = (short) (8000 * Math.sin(Math.PI * i / 8));
    }

    /**
     * Every AudioRecord read then gives FRAME once per 20 ms (under Robolectric it returns zeros at
     * once otherwise); returns the count of frames read. ShadowAudioRecord.clearSource() undoes it.
     */
    public static AtomicInteger speak()
    {
        final AtomicInteger frames = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
        {
            public int readInShortArray(short[] audio, int offset, int length, boolean blocking)
            {
                try
                {
                    Thread.sleep(20);
                }
                catch (InterruptedException e)
                {
                    return 0;
                }
                System.arraycopy(FRAME, 0, audio, offset, FRAME.length);
                frames.incrementAndGet();
                return FRAME.length;
            }
        });
        return frames;
    }

    /** A speaker that keeps each buffer it decodes to play. */
    public static class Speaker extends WtcMediaDeviceSpeakerPlatform
    {
        public final LinkedBlockingQueue<short[]> played = new LinkedBlockingQueue<>();

        public Speaker()
        {
            super(null);
        }

        protected int dequeueDecoded(short[] buffer) throws InterruptedException
        {
            int count = super.dequeueDecoded(buffer);
            if (count > 0)
                played.add(Arrays.copyOf(buffer, count));
            return count;
        }
    }
}
