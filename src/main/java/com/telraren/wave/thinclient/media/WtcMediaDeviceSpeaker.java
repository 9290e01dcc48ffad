/*
 * Speaker base that moves encoded audio from a caller's thread to a consumer thread. write copies
 * each encoded chunk into a pooled Spare and adds it to a blocking queue. The consumer calls
 * dequeueDecoded, which polls that queue with the auto-close timeout, decodes into a short buffer
 * and hands the Spare back to the pool. The state listener hears of opening and closing, and the
 * buffer listener decides per read whether real audio or silence is returned. Subclasses supply
 * isOpen, volume and the actual device open and close.
 */
package com.telraren.wave.thinclient.media;

import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.util.WtcArrayBlockingQueue;
import com.telraren.wave.thinclient.util.WtcArrayQueue;

public abstract class WtcMediaDeviceSpeaker {

    private static final String TAG = WtcLog.TAG(WtcMediaDeviceSpeaker.class);

    public interface IWtcMediaSpeakerStateListener {
        public void onSpeakerOpening();
        public void onSpeakerClosed(boolean error);
    }
    public interface IWtcMediaSpeakerBufferListener {
        public boolean onSpeakerBuffer();
    }

    public static final int DEFAULT_AUTO_CLOSE_TIMEOUT_MS = 3000;

    /**
     * Reusable holder for one encoded chunk; after reuse the array may be longer than length, so
     * only the first length bytes hold data.
     */
    private static class Spare {
        private byte[] buffer = null;
        private int length = 0;

        public Spare(int length) {
            setLength(length);
        }

        /**
         * Example: a Spare holding a 320-byte array set to 160 keeps that array with length 160,
         * while setting it to 400 allocates a new 400-byte array.
         */
        public void setLength(int length) {
            // grow the buffer only when needed, but always track the data length
            if (this.buffer == null || this.buffer.length < length) {
                this.buffer = new byte[length];
            }
            this.length = length;
        }
    }

    /**
     * Recycles Spares between the producer thread in write and the consumer thread in
     * dequeueDecoded, so every access locks queueSpares.
     */
    private static class SparePool {
        private final WtcArrayQueue queueSpares;
        private SparePool() {
            this.queueSpares = new WtcArrayQueue("QueueSpeakerSpares");
        }
        public void maintenance(boolean clear) {
            synchronized(queueSpares) { queueSpares.maintenance(clear); }
        }
        protected Spare remove(int length) {
            // is used from write(...) on callers thread
            synchronized(queueSpares) {
                // An empty pool is not an error; it just allocates, so the pool grows to the most
                // chunks ever in flight at once.
                if (queueSpares.isEmpty()) {
                    return new Spare(length);
                } else {
                    Spare spare = (Spare) queueSpares.remove();
                    spare.setLength(length);
                    return spare;
                }
            }
        }
        protected void add(Spare spare) {
            // is used from dequeueDecoded(...) on consumers thread
            synchronized(queueSpares) {
                queueSpares.add(spare);
            }
        }
    }

    protected WtcMediaCodec mMediaDecoder;
    private final WtcArrayBlockingQueue mQueueEncoded;
    private final SparePool mSparePool;

    private IWtcMediaSpeakerStateListener mListenerState;
    private IWtcMediaSpeakerBufferListener mListenerBuffer;

    /**
     * Serves both as the poll wait in dequeueDecoded and as the inactivity limit in
     * checkAutoCloseTimeout.
     */
    private int mAutoCloseTimeout;
    protected boolean mIgnoreRx;

    protected WtcMediaDeviceSpeaker() {
        mQueueEncoded = new WtcArrayBlockingQueue("QueueSpeakerEncoded");
        mSparePool = new SparePool();

        mAutoCloseTimeout = DEFAULT_AUTO_CLOSE_TIMEOUT_MS;
        // Starts true, so write drops everything until setIgnoreRx(false) is called.
        mIgnoreRx = true;

        // Passing null installs the raw-copy codec, so mMediaDecoder is never null for
        // dequeueDecoded.
        setMediaDecoder(null);
    }

    public void setMediaDecoder(WtcMediaCodec mediaDecoder) {
        if (mediaDecoder == null) {
            mediaDecoder = new WtcMediaCodecRawCopy();
        }
        mMediaDecoder = mediaDecoder;
    }

    public void setStateListener(IWtcMediaSpeakerStateListener listener) {
        mListenerState = listener;
    }

    public void setBufferListener(IWtcMediaSpeakerBufferListener listener) {
        mListenerBuffer = listener;
    }

    public void maintenance(boolean clear) {
        mQueueEncoded.maintenance();
        mSparePool.maintenance(clear);
    }

    public void setAutoCloseTimeout(int timeout) {
        mAutoCloseTimeout = timeout;
    }

    public long getAutoCloseTimeout() {
        return mAutoCloseTimeout;
    }

    /**
     * True only once now is strictly past timeLastWrite plus the timeout: with timeLastWrite 10000
     * and a 3000 ms timeout, 13000 gives false and 13001 gives true.
     */
    public boolean checkAutoCloseTimeout(long timeLastWrite) {
        // check for speaker inactivity timeout
        if ((timeLastWrite + mAutoCloseTimeout) < System.currentTimeMillis()) {
            WtcLog.warn(TAG, "Speaker inactivity timeout: timeLastWrite > " + mAutoCloseTimeout);
            return true;
        } else {
            return false;
        }
    }

    // -------- SPEAKER LEVEL AND RX SWITCH --------
    public abstract void setVolume(int level);
    public abstract int getVolume();

    // -------- SPEAKER STATE --------
    public abstract boolean isOpen();
    public boolean isIgnoreRx() {
        return mIgnoreRx;
    }
    public void setIgnoreRx(boolean ignore) {
        mIgnoreRx = ignore;
    }

    // -------- OPEN/CLOSE --------

    protected void open() throws WtcMediaExceptionPlatform  {
        // Reads the field once so a listener swapped concurrently cannot turn null between the
        // check and the call.
        IWtcMediaSpeakerStateListener listener = mListenerState;
        if (listener != null) listener.onSpeakerOpening();
    }

    public void close(boolean error) {
        // Drops any chunks still queued, so audio written before close is never played.
        mQueueEncoded.clear();
        IWtcMediaSpeakerStateListener listener = mListenerState;
        if (listener != null) listener.onSpeakerClosed(error);
    }

    // -------- QUEUES --------

    protected boolean onSpeakerBuffer() {
        // is used from dequeueDecoded(...) on consumers thread
        boolean mayPlay = true; // default
        IWtcMediaSpeakerBufferListener listener = mListenerBuffer;
        if (listener != null)
            mayPlay = listener.onSpeakerBuffer();
        return mayPlay;
    }

    protected void enqueueEncodedCopy(
            byte[] bufferEncoded,
            int offset,
            int length) {
        // is used from write(...) on callers thread
        Spare spareEncoded = mSparePool.remove(length);
        // The copy lets the caller reuse its array as soon as write returns.
        System.arraycopy(bufferEncoded, offset, spareEncoded.buffer, 0, length);
        mQueueEncoded.add(spareEncoded);
    }

    /**
     * Returns the decoded short count, -1 when nothing arrives within the timeout, or the whole
     * buffer length filled with zeros when the buffer listener refuses play; on refusal nothing is
     * taken from the queue, so queued chunks wait.
     */
    protected int dequeueDecoded(short[] bufferDecoded) throws InterruptedException {
        // is used from onAudioPlayerGetBuffer(...) on consumers thread
        int shortsDecoded;
        if (onSpeakerBuffer()) {
            Spare spareEncoded = (Spare) mQueueEncoded.poll(mAutoCloseTimeout);
            if (spareEncoded != null) {
                shortsDecoded = mMediaDecoder.decode(
                        spareEncoded.buffer,
                        spareEncoded.length,
                        bufferDecoded);
                // The Spare goes back to the pool only after decode has read its bytes.
                mSparePool.add(spareEncoded);
            } else {
                shortsDecoded = -1; // timeout
            }
        } else {
            // not allowed to play: fill with silence
            shortsDecoded = bufferDecoded.length;
            for (int shortNdx = 0; shortNdx < shortsDecoded; shortNdx++) {
                bufferDecoded[shortNdx] = 0;
            }
        }
        return shortsDecoded;
    }

    protected int dequeueDecoded(byte[] bufferDecoded) throws InterruptedException {
        return 0;
    }

    // -------- WRITE --------

    public void write(byte[] bufferEncoded, int offset, int length)
            throws WtcMediaExceptionPlatform {
        // A null buffer or ignored receive is silently dropped without opening the device.
        if (bufferEncoded == null) return;
        if (mIgnoreRx) return;

        // Opening happens lazily on the first accepted write, before its chunk is queued.
        if (!isOpen()) {
            open();
        }
        enqueueEncodedCopy(bufferEncoded, offset, length);
    }
}
