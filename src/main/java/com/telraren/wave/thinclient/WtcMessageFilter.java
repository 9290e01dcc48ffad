/*
 * Tracks outgoing protocol requests so that a missing reply is reported and stale replies can be
 * dropped. start() takes an outgoing message; a key-exchange message or a control request gets a
 * RequestTxResponseRxTimeoutTask on a shared Timer, which calls the timeout listener unless it is
 * cancelled first. cancel() takes a received message. It cancels the matching task, feeds the
 * measured latency into the timeout for later requests, re-arms the owned WtcPingRequestRxTimeout,
 * and tells the caller whether a control response is outdated. close() stops both timers and
 * forgets all tracked requests. The instance lock guards the timer and the KEX task, and each
 * Hashtable is guarded by its own lock.
 */
package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.protocol.WtcpConstants;
import com.telraren.wave.thinclient.protocol.WtcpMessage;
import com.telraren.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.telraren.wave.thinclient.protocol.headers.WtcpMediaHeader;
import com.telraren.wave.thinclient.util.IntegerPlatform;
import com.telraren.wave.thinclient.util.WtcString;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class WtcMessageFilter
{
    private static final String TAG = WtcLog.TAG(WtcMessageFilter.class);
    private static final boolean REQUEST_TIMEOUT_DISABLED = false;
    private static final boolean VERBOSE_LOG = false;

    /**
     * Called on the Timer thread while the filter's lock is held. It receives the timeout the task
     * was scheduled with and the time that actually elapsed since the task was created; opCode and
     * transactionId are -1 for key exchange.
     */
    public interface IRequestTxResponseRxTimeoutListener
    {
        void onRequestTxResponseRxTimeout(long timeoutMs, long elapsedMs, byte messageType, int opCode, int transactionId);
    }

    public class WtcpMediaMessageFilter
    {
        public void add(WtcpMediaHeader mediaHeader)
        {
        }
    }

    /**
     * Maps a boxed op code to the transaction id of the most recent request sent with that op
     * code. A later request overwrites the entry, and cancel() compares responses against it. Only
     * the CALL_PUSH_TO_TALK_OFF entry is removed on its response; the others stay until close().
     */
    private final Hashtable latestOpCodeRequestTransactionId;
    /**
     * Pending control-request timeout tasks, keyed by boxed transaction id; cancel() removes the
     * entry when a response or error with that id arrives.
     */
    private final Hashtable tasksControl;
    private final IRequestTxResponseRxTimeoutListener listenerRequestTxResponseRxTimeout;
    private final WtcConnectionStatistics connectionStatistics;

    /**
     * One pending request that is waiting for a reply. start() creates it and cancel() cancels it;
     * when it fires, it reports to the listener unless the filter has been closed.
     */
    private class RequestTxResponseRxTimeoutTask extends TimerTask
    {
        private final String TAG = WtcLog.TAG(RequestTxResponseRxTimeoutTask.class);

        public final int timeoutMs;
        public final long timeCreated;
        public final byte messageType;
        public final int opCode;
        public final int transactionId;

        public RequestTxResponseRxTimeoutTask(int timeoutMs, byte messageType, int opCode, int transactionId)
        {
            this.timeCreated = System.currentTimeMillis();
            this.timeoutMs = timeoutMs;
            this.messageType = messageType;
            this.opCode = opCode;
            this.transactionId = transactionId;
        }

        @Override
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append("timeCreated=").append(timeCreated).append(", timeoutMs=").append(timeoutMs);
            sb.append(", messageType=").append(WtcpConstants.WtcpMessageType.toString(messageType));
            if(messageType == WtcpConstants.WtcpMessageType.CONTROL)
            {
                sb.append('{').append("opCode=").append(WtcpConstants.WtcpOpCode.toString(opCode));
                sb.append(", transactionId=0x").append(WtcString.toHexString(transactionId, 2)).append('}');
            }
            return sb.toString();
        }

        public int getElapsedMs()
        {
            return (int)(System.currentTimeMillis() - timeCreated);
        }

        @Override
        public void run()
        {
            try
            {
                WtcLog.info(TAG, "+run()");
                final int elapsedMs = getElapsedMs();
                // Taking the filter's lock orders this against close(): once close() has nulled
                // timer, a task the Timer had already begun running sees null here and reports
                // nothing.
                synchronized(WtcMessageFilter.this)
                {
                    if(timer == null)
                        return;
                    listenerRequestTxResponseRxTimeout.onRequestTxResponseRxTimeout(timeoutMs, elapsedMs
                            , messageType, opCode, transactionId);
                }
            }
            catch(final Exception e)
            {
                WtcLog.error(TAG, "run()", e);
            }
            finally
            {
                WtcLog.info(TAG, "-run()");
            }
        }
    }

    /**
     * Owned ping watchdog, created and armed by the constructor and nulled by close().
     */
    private WtcPingRequestRxTimeout timeoutPingRequestRx;
    /**
     * Shared by all request tasks and null after close(); start() and the tasks check it under the
     * instance lock.
     */
    private Timer timer;
    /**
     * Timeout for newly started requests, 30 s until the first measured reply; cancel() replaces
     * it with the value returned by the latency statistics.
     */
    private int requestTxResponseRxTimeoutMs = 30_000;
    /**
     * At most one key-exchange request is tracked at a time; start() refuses a second one until
     * cancel() or close() clears this.
     */
    private RequestTxResponseRxTimeoutTask taskKex;

    /**
     * Each filter starts its own Timer thread and arms the ping watchdog at once with
     * reset(false), so close() is what releases both.
     */
    public WtcMessageFilter(IRequestTxResponseRxTimeoutListener listenerRequestTxResponseRxTimeout
            , WtcPingRequestRxTimeout.IPingRequestRxTimeoutListener listenerPingRequestRxTimeout
            , WtcConnectionStatistics connectionStatistics)
    {
        this.listenerRequestTxResponseRxTimeout = listenerRequestTxResponseRxTimeout;
        this.connectionStatistics = connectionStatistics;
        this.latestOpCodeRequestTransactionId = new Hashtable();
        this.tasksControl = new Hashtable();
        this.timer = new Timer();
        this.timeoutPingRequestRx = new WtcPingRequestRxTimeout(listenerPingRequestRxTimeout, connectionStatistics);
        this.timeoutPingRequestRx.reset(false);
    }

    public void close()
    {
        try
        {
            WtcLog.info(TAG, "+close()");
            // [START] PING_REQUEST TIMEOUT
            if(this.timeoutPingRequestRx != null)
            {
                // The ping watchdog is closed outside the instance lock; once closed, any later
                // reset() on it does nothing.
                WtcLog.info(TAG, "timeoutPingRequestRx.close()");
                this.timeoutPingRequestRx.close();
                this.timeoutPingRequestRx = null;
            }
            // [END] PING_REQUEST TIMEOUT
            synchronized(this)
            {
                if(this.timer != null)
                {
                    // Cancelling the Timer drops every scheduled request task. A task that is
                    // already running waits for this lock, then finds timer null and returns
                    // without reporting.
                    this.timer.cancel();
                    this.timer = null;
                }
                this.taskKex = null;
                synchronized(this.tasksControl)
                {
                    this.tasksControl.clear();
                }
                synchronized(this.latestOpCodeRequestTransactionId)
                {
                    this.latestOpCodeRequestTransactionId.clear();
                }
            }
        }
        finally
        {
            WtcLog.info(TAG, "-close()");
        }
    }

    /**
     * Registers a timeout for an outgoing message. Key exchange and control requests get a task;
     * any other message type or control op type gets none. The maps are updated before scheduling,
     * so a request is still recorded even when the filter is closed and nothing gets scheduled.
     */
    public void start(WtcpMessage message)
    {
        // Read once so that the task and its schedule delay agree even if cancel() updates the
        // field concurrently.
        final int requestTxResponseRxTimeoutMs = this.requestTxResponseRxTimeoutMs; // Use current value
        final byte messageType = message.getMessageType();
        RequestTxResponseRxTimeoutTask task = null;
        switch(messageType)
        {
            case WtcpConstants.WtcpMessageType.KEY_EXCHANGE: // KEX
                synchronized(this)
                {
                    // A second key exchange sent before the first is answered throws, and the
                    // first task stays in place.
                    if(this.taskKex != null)
                        throw new IllegalStateException("KEX message already in progress");
                    task = new RequestTxResponseRxTimeoutTask(requestTxResponseRxTimeoutMs, messageType, -1, -1);
                    this.taskKex = task;
                }
                break;
            case WtcpConstants.WtcpMessageType.CONTROL: // Control
                final WtcpControlHeader control = (WtcpControlHeader)message.getSubHeader();
                final int controlOpType = control.verOpCode.getOpType();
                switch(controlOpType)
                {
                    case WtcpConstants.WtcpOpType.REQUEST: // Request
                        final Integer opCode = IntegerPlatform.valueOf(control.verOpCode.getOpCode());
                        final Integer transactionId = IntegerPlatform.valueOf(control.transactionId);
                        synchronized(this.latestOpCodeRequestTransactionId)
                        {
                            // Overwrites any earlier request with the same op code, so only the
                            // newest one counts as current for the filtering in cancel().
                            this.latestOpCodeRequestTransactionId.put(opCode, transactionId);
                        }
                        task = new RequestTxResponseRxTimeoutTask(requestTxResponseRxTimeoutMs, messageType
                            , opCode.intValue(), transactionId.intValue());
                        synchronized(this.tasksControl)
                        {
                            // Keyed by transaction id alone, so a request that reuses an id
                            // replaces the older pending task in the map.
                            this.tasksControl.put(transactionId, task);
                        }
                        break;
                    default:
                        task = null;
                        break;
                }
                break;
        }
        synchronized(this)
        {
            // Nothing is scheduled after close() or when no task was made; the delay is the value
            // captured at the top.
            if(this.timer != null && task != null && !REQUEST_TIMEOUT_DISABLED)
                this.timer.schedule(task, requestTxResponseRxTimeoutMs);
        }
    }

    /**
     * Handles a received message and returns true when a control response belongs to a superseded
     * request and should be ignored. A received control request re-arms the ping watchdog as a
     * ping arrival. An expected response also re-arms it, then is checked against the newest
     * tracked request of its op code. If that op code has no tracked request, the method throws.
     */
    public boolean cancel(final WtcpMessage message) throws WtcStackException.WtcStackMessageReceiveResponseUnexpectedException
    {
        boolean ignoreResponse = false;
        final byte messageType = message.getMessageType();
        RequestTxResponseRxTimeoutTask task = null;
        switch(messageType)
        {
            case WtcpConstants.WtcpMessageType.KEY_EXCHANGE: // KEX
                synchronized(this)
                {
                    // Taking and clearing the task under the lock lets only one caller get the KEX
                    // task, and frees start() for a new key exchange.
                    task = this.taskKex;
                    this.taskKex = null;
                }
                break;
            case WtcpConstants.WtcpMessageType.CONTROL: // Control
                final WtcpControlHeader control = (WtcpControlHeader)message.getSubHeader();
                final int controlOpType = control.verOpCode.getOpType();
                final int opCode = control.verOpCode.getOpCode();
                switch(controlOpType)
                {
                    case WtcpConstants.WtcpOpType.REQUEST: // Request
                        // reset(true) takes the time since the watchdog was last armed as the new
                        // ping interval.
                        if(this.timeoutPingRequestRx != null)
                            this.timeoutPingRequestRx.reset(true);
                        break;
                    case WtcpConstants.WtcpOpType.RESPONSE: // Response
                    case WtcpConstants.WtcpOpType.ERROR: // Response error
                        final int transactionId = control.transactionId;
                        boolean isResponseExpected = false;
                        synchronized(this.tasksControl)
                        {
                            // Removed before the response is classified, so even an ERROR that is
                            // not counted as expected still stops its timeout below.
                            task = (RequestTxResponseRxTimeoutTask)this.tasksControl
                                    .remove(IntegerPlatform.valueOf(transactionId));
                            isResponseExpected = controlOpType == WtcpConstants.WtcpOpType.RESPONSE;
                            // An ERROR counts like a response only for the two call PTT op codes.
                            // Other errors just stop their timeout; they do not re-arm the
                            // watchdog and are not filtered.
                            isResponseExpected |= controlOpType == WtcpConstants.WtcpOpType.ERROR && (opCode == WtcpConstants.WtcpOpCode.CALL_PUSH_TO_TALK_ON
                                    || opCode == WtcpConstants.WtcpOpCode.CALL_PUSH_TO_TALK_OFF);
                        }
                        if(isResponseExpected)
                        {
                            // Reset Ping-Request Rx-Timer
                            if(this.timeoutPingRequestRx != null)
                                this.timeoutPingRequestRx.reset(false);
                            Integer latestTransactionId;
                            synchronized(this.latestOpCodeRequestTransactionId)
                            {
                                final Integer opCodeInteger = IntegerPlatform.valueOf(opCode);
                                latestTransactionId = (Integer)this.latestOpCodeRequestTransactionId.get(opCodeInteger);
                                // If CallPttOn-response rxd, then ENSURE CallPttOff is not in transit
                                if(opCode == WtcpConstants.WtcpOpCode.CALL_PUSH_TO_TALK_ON)
                                {

                                    // While a CALL_PUSH_TO_TALK_OFF request is tracked, a
                                    // CALL_PUSH_TO_TALK_ON reply is compared against the OFF
                                    // request's id. That id differs from the reply's own, so the
                                    // reply is ignored below. Example: ON with id 7 is sent, then
                                    // OFF with id 8, then the ON reply with id 7 arrives; latest
                                    // becomes 8, 8 != 7, and ignoreResponse is true.
                                    final Integer latestCallPttOffTransactionId = (Integer)this.latestOpCodeRequestTransactionId
                                            .get(IntegerPlatform.valueOf(WtcpConstants.WtcpOpCode.CALL_PUSH_TO_TALK_OFF));
                                    if(latestCallPttOffTransactionId != null)
                                    {
                                        latestTransactionId = latestCallPttOffTransactionId;
                                        // Ignore CallPttOn response; wait for CallPttOff response
                                        WtcLog.info(TAG, "Call PTT OFF is in transit; ignoring Call PTT ON response");
                                    }
                                }
                                // If CallPttOff-response rxd, then stop tracking the CallPttOff request
                                else if(opCode == WtcpConstants.WtcpOpCode.CALL_PUSH_TO_TALK_OFF)
                                {
                                    // Once the OFF request has its reply, it no longer blocks
                                    // later ON replies.
                                    this.latestOpCodeRequestTransactionId.remove(opCodeInteger);
                                }
                            }
                            // Check for UNEXPECTED/ERROR condition
                            if(latestTransactionId == null)
                            {
                                // A reply for an op code with no tracked request is thrown to the
                                // caller as unexpected. This happens, for example, after close()
                                // cleared the map, or when a second CALL_PUSH_TO_TALK_OFF reply
                                // arrives after the first one removed the entry.
                                WtcLog.error(TAG, "UNEXPECTED: RXed Response for non-tracked Request; opCode="
                                    + WtcpConstants.WtcpOpCode.toString(opCode) + "; transactionId=" + transactionId);
                                throw new WtcStackException.WtcStackMessageReceiveResponseUnexpectedException(opCode, transactionId);
                            }
                            // check if filter-required; only the latest request of these op codes counts
                            switch(opCode)
                            {
                                // Only for these op codes is an older reply dropped; for any other
                                // op code a tracked reply is passed on whatever its id.
                                case WtcpConstants.WtcpOpCode.CHANNEL_SET_ACTIVE:
                                case WtcpConstants.WtcpOpCode.CHANNEL_PUSH_TO_TALK:
                                case WtcpConstants.WtcpOpCode.CHANNEL_MUTE:
                                case WtcpConstants.WtcpOpCode.ENDPOINT_LOOKUP:
                                case WtcpConstants.WtcpOpCode.PHONE_LINES_SET_ACTIVE:
                                case WtcpConstants.WtcpOpCode.CALL_PUSH_TO_TALK_ON: // CallPttOn
                                case WtcpConstants.WtcpOpCode.CALL_PUSH_TO_TALK_OFF: // CallPttOff
                                    // Example: CHANNEL_MUTE requests with ids 3 and then 4 are
                                    // sent; the reply for 3 finds latest 4 and is ignored, and the
                                    // reply for 4 is kept.
                                    ignoreResponse = latestTransactionId.intValue() != transactionId;
                                    break;
                            }
                        }
                        break;
                }
                break;
            case WtcpConstants.WtcpMessageType.MEDIA:
                break;
        }
        if(task != null)
        {
            // Ignored replies also stop their timeout and contribute their latency.
            task.cancel();
            final int latencyMs = task.getElapsedMs();
            switch(task.messageType)
            {
                case WtcpConstants.WtcpMessageType.KEY_EXCHANGE: // KEX
                    WtcLog.warn(TAG, "$LATENCY: KEX = " + latencyMs + "ms");
                    break;
                case WtcpConstants.WtcpMessageType.CONTROL: // Control
                    switch(task.opCode)
                    {
                        case WtcpConstants.WtcpOpCode.CHANNEL_PUSH_TO_TALK:
                            WtcLog.warn(TAG, "$LATENCY: PTT = " + latencyMs + "ms");
                            break;
                    }
                    break;
            }
            // The statistics object returns the timeout for the next start(); tasks already
            // scheduled keep their own delay.
            this.requestTxResponseRxTimeoutMs = this.connectionStatistics.latency.add(latencyMs);
        }

        // This is false for everything except a superseded reply to one of the filtered op codes.
        return ignoreResponse;
    }
}
