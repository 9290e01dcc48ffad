package com.telraren.wave.thinclient.util;

import com.telraren.wave.thinclient.logging.WtcLog;

import java.util.ArrayDeque;

/**
 * A first-in first-out queue; not synchronized, callers lock it.
 */
public class WtcArrayQueue {
    private static final String TAG = WtcLog.TAG(WtcArrayQueue.class);

    private final String name;
    private final ArrayDeque queue = new ArrayDeque();

    public WtcArrayQueue(String name) { this.name = name; }

    public void add(Object item) { queue.add(item); }

    /** Takes the oldest item; throws NoSuchElementException when empty. */
    public Object remove() { return queue.remove(); }

    public boolean isEmpty() { return queue.isEmpty(); }

    public int size() { return queue.size(); }

    /** Logs the size, then empties the queue if clear. */
    public void maintenance(boolean clear) {
        WtcLog.info(TAG, name + ".maintenance(clear=" + clear + "): size=" + queue.size());
        if (clear) {
            queue.clear();
        }
    }
}
