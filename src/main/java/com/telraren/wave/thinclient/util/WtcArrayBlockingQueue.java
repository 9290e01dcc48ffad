/*
 * Wraps an unbounded LinkedBlockingQueue under a name that only appears in the maintenance log
 * line. Producers add; consumers either block in take or wait a bounded time in poll.
 */
package com.telraren.wave.thinclient.util;

import com.telraren.wave.thinclient.logging.WtcLog;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * An unbounded first-in first-out queue whose readers wait for items.
 */
public class WtcArrayBlockingQueue {
    private static final String TAG = WtcLog.TAG(WtcArrayBlockingQueue.class);

    private final String name;
    private final LinkedBlockingQueue queue = new LinkedBlockingQueue();

    public WtcArrayBlockingQueue(String name) { this.name = name; }

    /**
     * add returns at once rather than waiting for room, and a null item throws
     * NullPointerException.
     */
    public void add(Object item) { queue.add(item); }

    public Object take() throws InterruptedException { return queue.take(); }

    /** Returns null when nothing came within timeoutMs. */
    public Object poll(int timeoutMs) throws InterruptedException { return queue.poll(timeoutMs, TimeUnit.MILLISECONDS); }

    public void clear() { queue.clear(); }

    public void maintenance() {
        WtcLog.info(TAG, name + ".maintenance(): size=" + queue.size());
    }
}
