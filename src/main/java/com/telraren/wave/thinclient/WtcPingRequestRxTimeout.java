/*
 * Watchdog that calls its listener when nothing re-arms it in time. reset() cancels the pending
 * TimerTask and arms a new one. Its delay is the request timeout from the connection statistics
 * plus the measured ping interval, clamped to 5–120 s; schedule() arms a task with a given delay.
 * When a task fires, run() gives the listener the elapsed time and the id it last returned, stores
 * the new id, and leaves the watchdog idle until the next reset(). syncCancel guards all task
 * state, and after close() every later call does nothing.
 */
package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.logging.WtcLog;

import java.util.Timer;
import java.util.TimerTask;

public class WtcPingRequestRxTimeout
{
    private static final String TAG = WtcLog.TAG(WtcPingRequestRxTimeout.class);
    private final int INTERVAL_PING_MS_MIN = 5000;
    private final int INTERVAL_PING_MS_MAX = 120000;
    private static final boolean VERBOSE_LOG = false;

    public interface IPingRequestRxTimeoutListener
    {
        short onPingRequestRxTimeout(long timeoutMs, long elapsedMs, short lastPingRequestTxId);
    }

    private final IPingRequestRxTimeoutListener listener;
    private final WtcConnectionStatistics connectionStatistics;
    private final Object syncCancel;

    private boolean closed;
    private Timer timer;
    private TimerTask timerTask;
    /**
     * Passed to the listener on each timeout and replaced by what the listener returns; starts at
     * 0.
     */
    private short lastPingRequestTxId;
    private long timeStarted;
    /**
     * Last measured ping interval. It starts at the 120 s maximum, so the first timeout is the
     * request timeout plus 120 s.
     */
    private long timePingInterval;

    public WtcPingRequestRxTimeout(IPingRequestRxTimeoutListener listener, WtcConnectionStatistics connectionStatistics)
    {
        this.syncCancel = new Object();
        this.listener = listener;
        this.connectionStatistics = connectionStatistics;
        this.timer = new Timer();
        this.lastPingRequestTxId = 0;
        this.timePingInterval = INTERVAL_PING_MS_MAX;
    }

    public void close()
    {
        try
        {
            WtcLog.debug(TAG, "+close()");
            synchronized(this.syncCancel)
            {
                cancel();
                this.closed = true;
                if(this.timer != null)
                {
                    WtcLog.debug(TAG, "timer.cancel()");
                    this.timer.cancel();
                    this.timer = null;
                }
            }
        }
        finally
        {
            WtcLog.debug(TAG, "-close()");
        }
    }

    /**
     * Returns -1 once closed, which reset() and schedule() use to stop early. Otherwise it returns
     * the time since the armed task started, or 120000 when nothing was armed.
     */
    public long cancel()
    {
        synchronized(this.syncCancel)
        {
            if(this.closed)
                return -1L;
            final long elapsedMs;
            if(this.timer != null && this.timerTask != null)
            {
                this.timerTask.cancel();
                this.timerTask = null;
                final long timeCancelled = System.currentTimeMillis();
                elapsedMs = timeCancelled - this.timeStarted;
            }
            else
            {
                elapsedMs = INTERVAL_PING_MS_MAX;
            }
            return elapsedMs;
        }
    }

    public void reset(final boolean messageRxdPingResponse)
    {
        synchronized(this.syncCancel)
        {
            final long elapsedMs = cancel();
            if(elapsedMs < 0L)
                return;
            if(messageRxdPingResponse)
            {
                final long currentTimeMs = System.currentTimeMillis();
                // The interval is measured from when the current task was armed, or from the last
                // armed task if that one already fired.
                this.timePingInterval = currentTimeMs - this.timeStarted;
            }
            final long requestTimeoutMs = this.connectionStatistics.latency.getRequestTimeoutMs();
            // Example: a request timeout of 10000 ms with pings every 20000 ms gives 30000 ms; a
            // 2000 ms interval is raised to 5000, giving 15000.
            final int timeoutMs = (int)(requestTimeoutMs + Math.max(INTERVAL_PING_MS_MIN
                    , Math.min(this.timePingInterval, INTERVAL_PING_MS_MAX)));
            schedule(timeoutMs);
        }
    }

    protected void schedule(final int timeoutMs)
    {
        synchronized(this.syncCancel)
        {
            // Any task that is still armed is cancelled first, so at most one task is pending.
            final long elapsedMs = cancel();
            if(elapsedMs < 0L)
                return;
            this.timerTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    WtcPingRequestRxTimeout.this.run(this, timeoutMs);
                }
            };
            // Set before scheduling so that cancel() and run() measure from this arming.
            this.timeStarted = System.currentTimeMillis();
            this.timer.schedule(this.timerTask, timeoutMs);
        }
    }

    /**
     * The outer lock on this keeps two firings from calling the listener at once. reset() and
     * schedule() take only syncCancel, so they can still re-arm during the call.
     */
    protected void run(TimerTask task, int timeoutMs)
    {
        try
        {
            WtcLog.warn(TAG, "+run(timeoutMs=" + timeoutMs + ")");
            synchronized(this)
            {
                // A task that was cancelled, or replaced by reset() or schedule(), after the timer
                // picked it up does nothing. syncCancel is not held while the listener sends,
                // since the connection's shutdown holds the send lock while it closes this.
                synchronized(this.syncCancel)
                {
                    if(this.timerTask != task)
                        return;
                }
                final long currentTimeMs = System.currentTimeMillis();
                final long elapsedMs = currentTimeMs - this.timeStarted;
                // Keep the id of the last ping request sent by the listener
                this.lastPingRequestTxId = listener.onPingRequestRxTimeout(timeoutMs, elapsedMs, this.lastPingRequestTxId);
                // Clears timerTask, unless reset() or schedule() armed a new one meanwhile;
                // nothing fires again until reset() or schedule() is called.
                synchronized(this.syncCancel)
                {
                    if(this.timerTask == task)
                        cancel();
                }
            }
        }
        catch(final Exception e)
        {
            WtcLog.error(TAG, "EXCEPTION run(timeoutMs=" + timeoutMs + ")", e);
        }
        finally
        {
            WtcLog.warn(TAG, "-run(timeoutMs=" + timeoutMs + ")");
        }
    }
}
