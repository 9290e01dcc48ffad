package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.logging.WtcLog;

/**
 * Counters of one client's connections, kept across reconnects, and the measured request latency
 * that sets the request timeout.
 */
public class WtcConnectionStatistics
{
    private static final String TAG = WtcLog.TAG(WtcConnectionStatistics.class);

    /**
     * Smoothed latency of answered requests (each new sample weighs 1/8). The request timeout is
     * four times that, never below REQUEST_TIMEOUT_MS_MIN nor above REQUEST_TIMEOUT_MS_MAX.
     */
    public static class Latency
    {
        private static final int REQUEST_TIMEOUT_MS_MIN = 2000;
        private static final int REQUEST_TIMEOUT_MS_MAX = 30000;

        private int count;
        private int average;
        private int max;

        /** Adds a sample and returns the request timeout that follows from it. */
        public synchronized int add(int latencyMs)
        {
            average = (count++ == 0) ? latencyMs : (7 * average + latencyMs) / 8;
            max = Math.max(max, latencyMs);
            return getRequestTimeoutMs();
        }

        public synchronized int getRequestTimeoutMs()
        {
            return Math.min(REQUEST_TIMEOUT_MS_MAX, Math.max(REQUEST_TIMEOUT_MS_MIN, 4 * average));
        }

        public synchronized String toString()
        {
            return "{count=" + count + ", averageMs=" + average + ", maxMs=" + max + ", requestTimeoutMs=" + getRequestTimeoutMs() + '}';
        }
    }

    public final Latency latency = new Latency();

    // Indexed by message type: 3 key exchange, 4 control, 5 media.
    private final long[] txedMessages = new long[6];
    private final long[] txedBytes = new long[6];
    private int locatorAttempts;
    private int locatorSuccess;
    private int proxyConnectAttempts;
    private int proxyConnectSuccess;
    private int proxyDisconnects;

    public synchronized void incTxed(byte messageType, int bytes)
    {
        txedMessages[messageType]++;
        txedBytes[messageType] += bytes;
    }

    public synchronized void incLocatorAttempts() { locatorAttempts++; }
    public synchronized void incLocatorSuccess() { locatorSuccess++; }
    public synchronized void incProxyConnectAttempts() { proxyConnectAttempts++; }
    public synchronized void incProxyConnectSuccess() { proxyConnectSuccess++; }
    public synchronized void incProxyDisconnects() { proxyDisconnects++; }

    public void log()
    {
        WtcLog.info(TAG, toString());
    }

    public synchronized String toString()
    {
        StringBuffer sb = new StringBuffer("{locator=").append(locatorSuccess).append('/').append(locatorAttempts)
                .append(", proxyConnect=").append(proxyConnectSuccess).append('/').append(proxyConnectAttempts)
                .append(", proxyDisconnects=").append(proxyDisconnects);
        for (int i = 3; i <= 5; i++)
        {
            sb.append(", txed").append(i).append('=').append(txedMessages[i]).append("m/").append(txedBytes[i]).append('b');
        }
        return sb.append(", latency=").append(latency).append('}').toString();
    }
}
