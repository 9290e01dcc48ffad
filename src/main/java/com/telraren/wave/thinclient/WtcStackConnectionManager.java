/*
 * Runs one client connection to a proxy. The manager thread locates a proxy from wtcp, http or
 * https URIs, connects over TCP, starts a key exchange when kexSize is non-zero, and then reads
 * framed WTCP messages in a loop. Each complete received message gets its sequence number extended
 * on the reading thread and is queued to threadWorkerMainProcessTx, which decrypts it, filters it
 * and hands it to the WtcStack. Messages given to send() go through the same queue, where the
 * worker numbers, encrypts and writes them. syncObject guards the socket, the worker references,
 * the exit reason and the transaction id. startup() creates the worker during connect, and
 * disconnect() or the end of run() tears everything down in shutdown().
 */
package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.kexcrypto.WtcKexCryptoBase;
import com.telraren.wave.thinclient.kexcrypto.WtcKexCryptoClient;
import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.logging.WtcLogPlatform;
import com.telraren.wave.thinclient.net.WtcInetSocketAddressPlatform;
import com.telraren.wave.thinclient.net.WtcNetworkExceptionPlatform;
import com.telraren.wave.thinclient.net.WtcSocket;
import com.telraren.wave.thinclient.net.WtcSocketExceptionPlatform;
import com.telraren.wave.thinclient.net.WtcSocketPlatform;
import com.telraren.wave.thinclient.net.WtcSocketTimeoutException;
import com.telraren.wave.thinclient.net.WtcUri;
import com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpMessageType;
import com.telraren.wave.thinclient.protocol.WtcpMessage;
import com.telraren.wave.thinclient.protocol.WtcpMessagePool;
import com.telraren.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.telraren.wave.thinclient.protocol.headers.WtcpHeader;
import com.telraren.wave.thinclient.protocol.headers.WtcpMediaHeader;
import com.telraren.wave.thinclient.util.IWtcMemoryStream;
import com.telraren.wave.thinclient.util.IntegerPlatform;
import com.telraren.wave.thinclient.util.WtcArrayBlockingQueue;
import com.telraren.wave.thinclient.util.WtcArrayQueue;
import com.telraren.wave.thinclient.util.WtcString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The thread itself is the TCP receive side. It implements the timeout listener so that
 * messageFilter can report a request whose response never arrived, which ends the connection
 * through disconnect().
 */
public class WtcStackConnectionManager extends Thread implements WtcMessageFilter.IRequestTxResponseRxTimeoutListener {
    private static final String TAG = WtcLog.TAG(WtcStackConnectionManager.class);

    private final boolean dedicatedMediaThreads = false;

    /**
     * The trace switches are plain public fields read by both the receive thread and the worker.
     * They only add WtcLog.debug output and never change what is sent or processed.
     */
    public boolean traceMessageMediaRx = false;
    public boolean traceMessageMediaTx = false;
    public boolean traceKeyExchange = false;
    /**
     * Hex-dumps the whole message buffer. On TX it dumps once before encryption (logTxMessage) and
     * once after (sendToSocket). On RX it dumps once before decryption (onMessageReceived) and
     * once after (logRxMessage).
     */
    public boolean traceMessageRawBytes = false;
    public boolean traceMessageRawBytesAfterSessionOpen = false;
    /**
     * Logs the parsed base header of each message as it is written to or read from the socket.
     */
    public boolean traceMessageHeaders = false;

    /**
     * Envelope that ties a pooled message to a direction. For received messages it also carries
     * the extended sequence number that decryptPayload needs later on the worker thread.
     */
    public class WtcStackWorkItem {
        /**
         * Marks a reset, pooled item. If the worker ever takes one, it is logged as UNHANDLED and
         * skipped.
         */
        private static final int TYPE_UNKNOWN = -1;
        public static final int TYPE_TXing = 1;
        public static final int TYPE_RXed = 2;

        private int workItemType;
        /**
         * -1 for TXing items. For RXed items it is the 64-bit counter value computed in
         * onMessageReceived.
         */
        private long lastRXedWtcpSequenceNumberExtended;
        private WtcpMessage workItemMessage;

        /**
         * Only WtcStackWorkItemPool creates items, and it always calls set() right after.
         */
        private WtcStackWorkItem() {
            reset();
        }

        /**
         * Clears the message reference so a pooled item does not keep a message alive that has
         * already gone back to messagePool.
         */
        private void reset() {
            set(TYPE_UNKNOWN, -1, null);
        }

        private void set(int workItemType, long lastRXedWtcpSequenceNumberExtended, WtcpMessage workItemMessage) {
            this.workItemType = workItemType;
            this.lastRXedWtcpSequenceNumberExtended = lastRXedWtcpSequenceNumberExtended;
            this.workItemMessage = workItemMessage;
        }
    }

    /**
     * Recycles work items so a message does not need a new allocation. The pool grows on demand
     * and never blocks: when it is empty, get() creates a fresh item.
     */
    public class WtcStackWorkItemPool {
        private final String TAG = WtcLog.TAG(WtcStackWorkItemPool.class);

        private final WtcArrayQueue pool;

        public WtcStackWorkItemPool(String name) {
            pool = new WtcArrayQueue(name);
        }

        /**
         * Reset happens before the item becomes reachable through the pool, so another thread
         * calling get() never sees stale fields.
         */
        public void add(WtcStackWorkItem workItem) {
            workItem.reset();
            synchronized (pool) {
                pool.add(workItem);
            }
        }

        /**
         * Only the removal happens under the pool lock. set() runs outside the lock because the
         * removed item is already owned by the caller alone.
         */
        public WtcStackWorkItem get(int workItemType, long lastRXedWtcpSequenceNumberExtended, WtcpMessage workItemMessage) {
            WtcStackWorkItem workItem;
            synchronized (pool) {
                if (pool.isEmpty()) {
                    workItem = new WtcStackWorkItem();
                } else {
                    workItem = (WtcStackWorkItem) pool.remove();
                }
            }
            workItem.set(workItemType, lastRXedWtcpSequenceNumberExtended, workItemMessage);
            return workItem;
        }

        /**
         * Passes the clear flag from WtcStackConnectionManager.maintenance() straight through to
         * the underlying queue.
         */
        public void maintenance(boolean clear) {
            synchronized (pool) {
                pool.maintenance(clear);
            }
        }
    }

    /**
     * Each worker owns its own item pool, blocking queue and crypto scratch blocks. Encrypt and
     * decrypt on this thread therefore never share a working buffer with another worker.
     */
    private class ThreadWorker extends Thread {
        private final String TAG;
        private final WtcStackWorkItemPool workItemPool;
        private final WtcArrayBlockingQueue workItemQueue;
        private final OutputStream outputStreamTcp;
        private final OutputStream outputStreamUdp;
        private final byte[] workingBlockBufferEncrypt;
        private final byte[] workingBlockBufferDecrypt;

        public ThreadWorker(String name, int priority, OutputStream outputStreamTcp, OutputStream outputStreamUdp) {
            super(name);
            setPriority(priority);
            this.TAG = name;
            // Upper-cases only the first character, so "threadWorkerMainProcessTx" gives the names
            // "WorkItemPoolThreadWorkerMainProcessTx" and
            // "WorkItemQueueThreadWorkerMainProcessTx". An empty name would make substring(0, 1)
            // throw.
            String nameCapitalized = name.substring(0, 1).toUpperCase() + name.substring(1);
            this.workItemPool = new WtcStackWorkItemPool("WorkItemPool" + nameCapitalized);
            this.workItemQueue = new WtcArrayBlockingQueue("WorkItemQueue" + nameCapitalized);
            this.outputStreamTcp = outputStreamTcp;
            this.outputStreamUdp = outputStreamUdp;
            // Separate BLOCK_LENGTH buffers for the two directions, because TX and RX items are
            // handled by the same loop.
            this.workingBlockBufferEncrypt = new byte[WtcKexCryptoBase.BLOCK_LENGTH];
            this.workingBlockBufferDecrypt = new byte[WtcKexCryptoBase.BLOCK_LENGTH];
        }

        private void maintenance(boolean clear) {
            workItemPool.maintenance(clear);
            workItemQueue.maintenance();
        }

        /**
         * Called from other threads (send() and onMessageReceived()). The item comes from this
         * worker's pool and goes back to it in run() once the message is handled.
         */
        public void enqueue(int workItemType, long lastRXedWtcpSequenceNumberExtended, WtcpMessage workItemMessage) {
            WtcStackWorkItem workItem = workItemPool.get(workItemType, lastRXedWtcpSequenceNumberExtended, workItemMessage);
            workItemQueue.add(workItem);
        }

        /**
         * Handles queued items one at a time in FIFO order, so TX sequence numbers follow enqueue
         * order. Any exception ends the loop and disconnects. An interrupt ends it quietly.
         */
        @Override
        public void run() {
            try {
                WtcLog.info(TAG, "+run()");
                // Wakes startup(), which holds this worker's monitor from start() until wait().
                // Since the lock is only released inside wait(), this notify cannot fire before
                // startup() is waiting.
                synchronized (this) {
                    notifyAll();
                }
                WtcStackWorkItem workItem;
                while (true) {
                    Thread.yield();
                    // Blocks until an item arrives. An interrupt from shutdown() surfaces here as
                    // InterruptedException and ends the thread without calling disconnect().
                    workItem = (WtcStackWorkItem) workItemQueue.take();
                    int workItemType = workItem.workItemType;
                    WtcpMessage message = workItem.workItemMessage;
                    switch (workItemType) {
                        case WtcStackWorkItem.TYPE_TXing: {
                            final OutputStream outputStream;
                            try {
                                int messageType = message.getMessageType();

                                // message type 2 goes over UDP, everything else over TCP
                                if (messageType == 2) {
                                    outputStream = outputStreamUdp;
                                } else {
                                    // A missing TCP stream becomes a send exception right away
                                    // instead of a failed write later.
                                    if (outputStreamTcp == null) {
                                        throw new WtcStackException.WtcStackThreadSendException("Cannot obtain TCP or UDP outputStream", message, new IllegalStateException());
                                    }
                                    outputStream = outputStreamTcp;
                                }
                                doMessageSend(outputStream, message);
                            } catch (Exception e) {
                                Exception exception;
                                if (e instanceof WtcStackException.WtcStackThreadSendException) {
                                    exception = e;
                                } else {
                                    exception = new WtcStackException.WtcStackThreadSendException("UNEXPECTED", message, e);
                                }
                                WtcLog.error(TAG, "run(): EXCEPTION", exception);
                                // Rethrown to leave the loop. The outer catch passes it to
                                // disconnect(), which records it as the exit reason unless one was
                                // already set.
                                throw exception;
                            }
                            break;
                        }
                        case WtcStackWorkItem.TYPE_RXed: {
                            long lastRXedWtcpSequenceNumberExtended = workItem.lastRXedWtcpSequenceNumberExtended;
                            try {
                                processMessageReceived(lastRXedWtcpSequenceNumberExtended, message);
                            } catch (Exception e) {
                                Exception exception;
                                // A session close is the expected end of a session. It is logged
                                // as a warning but still rethrown, so the worker stops and
                                // disconnect() runs with it as the exit reason.
                                if (e instanceof WtcStackException.WtcStackSessionCloseException) {
                                    exception = e;
                                    WtcLog.warn(TAG, "run(): WtcStackSessionCloseException; gracefully closing thread");
                                } else {
                                    if (e instanceof WtcStackException.WtcStackThreadProcessReceivedMessagesException) {
                                        exception = e;
                                    } else {
                                        exception = new WtcStackException.WtcStackThreadProcessReceivedMessagesException("UNEXPECTED", message, e);
                                    }
                                    WtcLog.error(TAG, "run(): EXCEPTION", exception);
                                }
                                throw exception;
                            }
                            break;
                        }
                        // Unknown item types are logged and skipped, and the message and item are
                        // still recycled below.
                        default: {
                            WtcLog.error(TAG, "UNHANDLED WtcStackWorkItem type " + workItemType);
                            break;
                        }
                    }
                    // After a successful send or dispatch, both the message and the item return to
                    // their pools. Code that handles a message (the filter,
                    // stack.processReceivedMessage) must therefore not keep a reference to it
                    // after the call returns.
                    messagePool.add(message);
                    workItemPool.add(workItem);
                }
            } catch (InterruptedException e) {
                // gracefully shutting down
                WtcLog.info(TAG, "run(): InterruptedException; gracefully closing thread");
            } catch (Exception e) {
                disconnect(e);
            } finally {
                WtcLog.info(TAG, "-run()");
            }
        }

        /**
         * Splits failures into two kinds: preparing the message (numbering and encryption) and
         * writing it. The write error note records whether the bytes on the wire were encrypted,
         * that is, whether kexSize is non-zero.
         */
        private void doMessageSend(OutputStream outputStream, WtcpMessage message) throws WtcStackException.WtcStackThreadSendException {
            try {
                prepareToSend(message);
            } catch (Exception e) {
                throw new WtcStackException.WtcStackThreadSendException("prepareToSend", message, e);
            }
            try {
                sendToSocket(outputStream, message);
            } catch (Exception e) {
                String note = kexSize == 0 ? "[NETWORK_ORDER]" : "[ENCRYPTED & NETWORK_ORDER]";
                throw new WtcStackException.WtcStackThreadSendException("sendToSocket " + note, message, e);
            }
        }

        /**
         * Order matters here. The message is numbered and its headers written first. Logging and
         * messageFilter.start() then see the plaintext message. Encryption uses the extended
         * sequence number, and the header is written once more at the end.
         */
        private void prepareToSend(WtcpMessage message) throws WtcKexCryptoBase.WtcKexCryptoException {
            long extendedSequenceNumber = adjustFields(message);
            message.dumpHeaderHostToNetworkOrder();
            logTxMessage(message);
            messageFilter.start(message);

            // The extended TX counter is passed alongside the message, just as decryptPayload on
            // the RX side is given the extended RX counter.
            kexCryptoClient.encryptPayload(extendedSequenceNumber, message, workingBlockBufferEncrypt);

            message.dumpHeaderHostToNetworkOrder();
        }

        /**
         * Runs only on the worker thread, which is why the TX counters need no lock. Example: with
         * lastTXedWtcpSequenceNumberExtended at 0, the message gets extended number 0
         * (post-increment) and the counter becomes 1. The header receives only the normalized form
         * of that number.
         */
        private long adjustFields(WtcpMessage message) {
            WtcpHeader wtcpHeader = message.getHeader();
            long extendedSequenceNumber = lastTXedWtcpSequenceNumberExtended++;
            wtcpHeader.setSequenceNumber(wtcpHeader.normalizeSequenceNumber(extendedSequenceNumber));

            IWtcMemoryStream messageStream = message.stream;
            byte[] buffer = messageStream.getBuffer();
            // The stream length is the full message size: base header, sub-header and payload.
            int position = messageStream.getLength();
            byte messageType = wtcpHeader.getMessageType();
            // Statistics count bytes before encryption, by message type.
            connectionStatistics.incTxed(messageType, position);
            // The payload length is the stream length minus the base header size, clamped at 0.
            // Example: with a 4-byte header and a 20-byte stream, payloadLength is 16.
            wtcpHeader.setPayloadLength(Math.max(0, position - wtcpHeader.getSize()));

            long sequenceNumber;
            // Only CONTROL and MEDIA messages have their own sub-header counters. KEY_EXCHANGE and
            // any other type get only the base header fields set above.
            switch (wtcpHeader.getMessageType()) {
                case WtcpMessageType.CONTROL: {
                    WtcpControlHeader wtcpHeaderControl = (WtcpControlHeader) message.getSubHeader();
                    // Pre-increment, so the first control message after construction carries
                    // sequence number 1, while its base header carries extended number 0.
                    sequenceNumber = ++lastTXedWtcpControlSequenceNumber;
                    wtcpHeaderControl.sequenceNumber = wtcpHeaderControl.normalizeSequenceNumber(sequenceNumber);
                    wtcpHeaderControl.dumpHostToNetworkOrder(messageStream);
                    // The CRC is computed over the first position bytes of the buffer, after the
                    // control sub-header has been written into it.
                    wtcpHeaderControl.crc = wtcpHeaderControl.calculateCrc(buffer, position);
                    message.setSubHeader(wtcpHeaderControl);
                    break;
                }
                case WtcpMessageType.MEDIA: {
                    WtcpMediaHeader wtcpHeaderMedia = (WtcpMediaHeader) message.getSubHeader();
                    // Media has its own counter, separate from control. The first media message
                    // also gets 1.
                    sequenceNumber = ++lastTXedWtcpMediaSequenceNumber;
                    wtcpHeaderMedia.setSequenceNumber(wtcpHeaderMedia.normalizeSequenceNumber(sequenceNumber));
                    wtcpHeaderMedia.dumpHostToNetworkOrder(messageStream);
                    message.setSubHeader(wtcpHeaderMedia);
                    break;
                }
            }

            return extendedSequenceNumber;
        }

        /**
         * Writes the whole prepared buffer in one call and flushes it. The raw trace is labelled
         * encrypted because this runs after prepareToSend.
         */
        private void sendToSocket(OutputStream networkOutputStream, WtcpMessage message) throws IOException {
            IWtcMemoryStream messageStream = message.stream;
            byte[] buffer = messageStream.getBuffer();
            int position = messageStream.getLength();
            if (WtcStackConnectionManager.this.traceMessageHeaders) {
                WtcpHeader headerStream = message.getHeader();
                WtcLog.debug(TAG, "TX " + position + "b: header=" + headerStream.toString());
            }
            if (WtcStackConnectionManager.this.traceMessageRawBytes && WtcLog.isEnabled()) {
                String raw = WtcString.toHexString(buffer, 0, position);
                WtcLog.debug(TAG, "TX " + position + "b (encrypted): " + raw);
            }
            networkOutputStream.write(buffer, 0, position);
            networkOutputStream.flush();
        }

        /**
         * Runs on the worker. The header is loaded from the stream again here, although
         * onMessageReceived already parsed it on the receive thread.
         */
        private void processMessageReceived(long lastRXedWtcpSequenceNumberExtended, WtcpMessage message) throws WtcStackException.WtcStackThreadProcessReceivedMessagesException, WtcStackException.WtcStackSessionCloseException, WtcStackException.WtcStackSecurityAgreementException {
            WtcpHeader header = message.getHeader();
            IWtcMemoryStream inputStream = message.stream;
            header.loadNetworkToHostOrder(inputStream);

            // decrypt
            try {
                // Decryption uses the extended RX sequence number captured when the message was
                // queued, not a value read now.
                kexCryptoClient.decryptPayload(lastRXedWtcpSequenceNumberExtended, message, workingBlockBufferDecrypt);
            } catch (Exception ex) {
                throw new WtcStackException.WtcStackThreadProcessReceivedMessagesException("decryptMessage", message, ex);
            }

            logRxMessage(message);
            boolean messageCancelled;
            try {
                // The filter sees every decrypted message. Its boolean result is passed on to
                // stack.processReceivedMessage for non-key-exchange messages.
                messageCancelled = messageFilter.cancel(message);
            } catch (Throwable t) {
                String stackTrace = WtcLogPlatform.getStackTraceString(this, t);
                WtcLog.error(TAG, stackTrace);
                // Any failure inside the filter is logged with its stack trace and becomes a
                // processing exception, so the worker disconnects.
                throw new WtcStackException.WtcStackThreadProcessReceivedMessagesException("messageFilter.cancel(message)", message, (Exception) t);
            }

            switch (message.getMessageType()) {
                case WtcpMessageType.KEY_EXCHANGE: {
                    // key exchange response
                    try {
                        // The crypto client consumes the key exchange response first, and then the
                        // stack is given the same input stream. Any failure in either step is
                        // reported as a security agreement failure for this kexSize.
                        kexCryptoClient.processKexResponse(inputStream);
                        stack.processKeyExchangeMessage(inputStream);
                    } catch (Exception ex) {
                        throw new WtcStackException.WtcStackSecurityAgreementException(kexSize, ex);
                    }
                    break;
                }
                default: {
                    try {
                        stack.processReceivedMessage(message, messageCancelled);
                    } catch (WtcStackException.WtcStackSessionCloseException ex) {
                        throw ex;
                    } catch (Exception ex) {
                        throw new WtcStackException.WtcStackThreadProcessReceivedMessagesException("processReceivedMessage", message, ex);
                    }
                    break;
                }
            }
        }
    }

    private final WtcConnectionStatistics connectionStatistics;
    private final WtcStack stack;
    private final WtcpMessagePool messagePool;
    private final WtcKexCryptoClient kexCryptoClient;
    /**
     * A value of 0 means no key exchange. run() reports the proxy as secured at once, and send()
     * never refuses a message for lack of keys.
     */
    private final int kexSize;
    private final WtcMessageFilter messageFilter;

    /**
     * Guards socketTcp, the worker references, exit reason bookkeeping and
     * lastTXingWtcpControlTransactionId. It is locked again by methods that hold it already
     * (disconnect calls setExitReason and shutdown), which is fine because Java monitors are
     * reentrant.
     */
    private final Object syncObject = new Object();
    /**
     * Kept separate from exitReason being null, so that the first caller wins even when it passes
     * null. After disconnect(null), a later socket error from run() is not recorded and the end is
     * reported as clean.
     */
    private boolean exitReasonSet = false;
    private Exception exitReason = null;

    /**
     * Set in startup() and set back to null in shutdown(). While it is null, send() drops
     * non-media messages and returns null.
     */
    private WtcSocket socketTcp;
    private WtcInetSocketAddressPlatform proxyAddress;

    private ThreadWorker threadWorkerMainProcessTx;
    private ThreadWorker threadWorkerMediaRx;
    private ThreadWorker threadWorkerMediaTx;

    /**
     * These three counters are changed only in adjustFields on the worker thread.
     */
    private long lastTXedWtcpSequenceNumberExtended;
    private long lastTXedWtcpControlSequenceNumber;
    private long lastTXedWtcpMediaSequenceNumber;
    /**
     * Changed only in send(), under syncObject.
     */
    private int lastTXingWtcpControlTransactionId;

    /**
     * The thread is not started here; its owner calls start(), which runs run(). messageFilter
     * gets this instance as its timeout listener.
     */
    public WtcStackConnectionManager(WtcStack stack, int threadPriority, int kexSize) {
        super("ThreadConnection");
        this.stack = stack;
        setPriority(threadPriority);
        this.connectionStatistics = stack.connectionStatistics;
        this.messagePool = new WtcpMessagePool();
        this.kexCryptoClient = new WtcKexCryptoClient();
        this.kexSize = kexSize;
        this.messageFilter = new WtcMessageFilter(this, this.stack, this.connectionStatistics);
    }

    /**
     * Called by messageFilter when a request's response is late. The timing details are packed
     * into an exception that becomes the exit reason, unless one is already set.
     */
    @Override
    public void onRequestTxResponseRxTimeout(long timeoutMs, long elapsedMs, byte messageType, int opCode, int transactionId) {
        WtcStackException.WtcStackMessageRequestResponseTimeoutException exitReason =
                new WtcStackException.WtcStackMessageRequestResponseTimeoutException(timeoutMs, elapsedMs, messageType, opCode, transactionId);

        WtcLog.error(TAG, "RequestTxResponseRxTimeout", exitReason);
        disconnect(exitReason);
    }

    /**
     * First caller wins. Later calls, even with a different exception, leave the stored reason
     * unchanged.
     */
    private void setExitReason(Exception exitReason) {
        synchronized (syncObject) {
            if (!exitReasonSet) {
                exitReasonSet = true;
                this.exitReason = exitReason;
            }
        }
    }

    private Exception getExitReason() {
        synchronized (syncObject) {
            return exitReason;
        }
    }

    /**
     * May be called from any thread: the worker, the filter's timeout, or the stack. A non-null
     * reason makes shutdown treat the close as an error. After teardown, the receive thread (this)
     * is interrupted.
     */
    public void disconnect(Exception exitReason) {
        try {
            WtcLog.debug(TAG, "+disconnect(exitReason=" + (exitReason == null ? "null" : exitReason.toString()) + ')');
            synchronized (syncObject) {
                setExitReason(exitReason);
                shutdown(exitReason != null);
                WtcStack.interrupt(this, false);
            }
        } finally {
            WtcLog.debug(TAG, "-disconnect(...)");
        }
    }

    /**
     * Buffers are cleared only when both the speaker and the microphone are closed. Otherwise the
     * clear flag is false for every pool.
     */
    public void maintenance() {
        boolean isSpeakerClosed = !stack.speaker.isOpen();
        boolean isMicrophoneClosed = !stack.microphone.isOpen();
        boolean clear = isSpeakerClosed && isMicrophoneClosed;

        messagePool.maintenance(clear);
        if (threadWorkerMainProcessTx != null) {
            threadWorkerMainProcessTx.maintenance(clear);
        }
        if (threadWorkerMediaRx != null) {
            threadWorkerMediaRx.maintenance(clear);
        }
        if (threadWorkerMediaTx != null) {
            threadWorkerMediaTx.maintenance(clear);
        }
        stack.speaker.maintenance(clear);
        connectionStatistics.log();
    }

    /**
     * Called after decryption. Key exchange is traced only under its switches, media only as a
     * one-line size, and every other message is always logged whenever WtcLog is enabled.
     */
    private void logRxMessage(WtcpMessage message) {
        if (!WtcLog.isEnabled()) {
            return;
        }

        switch (message.getMessageType()) {
            case WtcpMessageType.KEY_EXCHANGE: {
                if (traceMessageRawBytes) {
                    int rxedBytes = message.stream.getLength();
                    String raw = WtcString.toHexString(message.stream.getBuffer(), 0, rxedBytes);
                    WtcLog.debug(TAG, "RX " + rxedBytes + "b (decrypted): " + raw);
                }
                if (traceKeyExchange) {
                    WtcLog.debug(TAG, "RX " + message.stream.getLength() + "b: " + message.toString('x'));
                }
                break;
            }
            case WtcpMessageType.MEDIA: {
                if (traceMessageMediaRx) {
                    WtcLog.debug(TAG, "RX " + message.stream.getLength() + "b: Media");
                }
                break;
            }
            default: {
                if (traceMessageRawBytes) {
                    int rxedBytes = message.stream.getLength();
                    String raw = WtcString.toHexString(message.stream.getBuffer(), 0, rxedBytes);
                    WtcLog.debug(TAG, "RX " + rxedBytes + "b (decrypted): " + raw);
                }
                WtcLog.debug(TAG, "RX " + message.stream.getLength() + "b: " + message.toString());
                break;
            }
        }
    }

    /**
     * Called before encryption, so its raw dumps show plaintext despite the TX direction.
     */
    private void logTxMessage(WtcpMessage message) {
        if (!WtcLog.isEnabled()) {
            return;
        }

        switch (message.getMessageType()) {
            case WtcpMessageType.KEY_EXCHANGE: {
                if (traceKeyExchange) {
                    WtcLog.debug(TAG, "TX " + message.stream.getLength() + "b: " + message.toString('x'));
                }
                if (traceMessageRawBytes) {
                    int txedBytes = message.stream.getLength();
                    String raw = WtcString.toHexString(message.stream.getBuffer(), 0, txedBytes);
                    WtcLog.debug(TAG, "TX " + txedBytes + "b (decrypted): " + raw);
                }
                break;
            }
            case WtcpMessageType.MEDIA: {
                if (traceMessageMediaTx) {
                    WtcLog.debug(TAG, "TX " + message.stream.getLength() + "b: Media");
                }
                break;
            }
            default: {
                WtcLog.debug(TAG, "TX " + message.stream.getLength() + "b: " + message.toString());
                if (traceMessageRawBytes) {
                    int txedBytes = message.stream.getLength();
                    String raw = WtcString.toHexString(message.stream.getBuffer(), 0, txedBytes);
                    WtcLog.debug(TAG, "TX " + txedBytes + "b (decrypted): " + raw);
                }
                break;
            }
        }
    }

    /**
     * These overloads hand out pooled messages. After send() queues one, the worker returns it to
     * this pool once it has been written.
     */
    public WtcpMessage getMessage(byte messageType) {
        return this.messagePool.get(messageType);
    }

    public WtcpMessage getMessage(WtcpMediaHeader headerMedia) {
        return this.messagePool.get(headerMedia);
    }

    public WtcpMessage getMessage(int opCode) {
        return this.messagePool.get(opCode);
    }

    public WtcpMessage getMessage(int opType, int opCode) {
        return this.messagePool.get(opType, opCode);
    }

    /**
     * Wraps the key exchange request bytes as the payload of a KEY_EXCHANGE message and sends it
     * through the normal send() path.
     */
    public void sendKeyExchange(IWtcMemoryStream kexRequest) {
        try {
            WtcLog.info(TAG, "+sendKeyExchange([" + kexRequest.getLength() + " bytes])");
            WtcpMessage message = getMessage((byte) WtcpMessageType.KEY_EXCHANGE);
            message.payloadAppend(kexRequest);
            send(message);
        } finally {
            WtcLog.info(TAG, "-sendKeyExchange([" + kexRequest.getLength() + " bytes])");
        }
    }

    /**
     * Returns the control transaction id, or null for other types or when nothing was queued.
     * Media is queued at once, without the socket, worker or crypto checks. A message that must be
     * encrypted is refused before the key exchange finishes, unless kexSize is 0.
     */
    public Integer send(WtcpMessage message) {
        if (message == null) {
            throw new IllegalArgumentException("message cannot be null");
        }

        if (message.getIsMessageType(WtcpMessageType.MEDIA)) {
            threadWorkerMainProcessTx.enqueue(WtcStackWorkItem.TYPE_TXing, -1L, message);
            return null;
        } else if (message.getShouldBeCrypted() && !kexCryptoClient.getIsInitialized() && kexSize != 0) {
            throw new IllegalStateException("message requires secure connection");
        }

        synchronized (syncObject) {
            // Before startup or after shutdown there is no socket, so the message is simply not
            // queued.
            if (socketTcp == null) {
                return null;
            }

            if (threadWorkerMainProcessTx == null) {
                disconnect(new IllegalStateException("threadWorkerMainProcessTx == null; Cannot send message either over TCP or UDP"));
                return null;
            }

            Integer transactionId = null;
            if (message.getIsMessageType(WtcpMessageType.CONTROL)) {
                // getNextTransactionId receives the previous id, and its return value is what gets
                // stored. The increment inside the argument does not survive the assignment.
                lastTXingWtcpControlTransactionId = WtcpControlHeader.getNextTransactionId(lastTXingWtcpControlTransactionId++);
                WtcpControlHeader header = (WtcpControlHeader) message.getSubHeader();
                header.transactionId = lastTXingWtcpControlTransactionId;
                message.setSubHeader(header);
                transactionId = IntegerPlatform.valueOf(lastTXingWtcpControlTransactionId);
            }
            // Queued while still holding syncObject, so shutdown() cannot null the worker between
            // the null check and this call.
            threadWorkerMainProcessTx.enqueue(WtcStackWorkItem.TYPE_TXing, -1L, message);
            return transactionId;
        }
    }

    /**
     * Processed by RX only
     */
    protected void onMessageReceived(WtcpHeader.ExtendedNumber lastRXedWtcpSequenceNumberExtended, WtcpMessage message) {
        WtcpHeader header = message.getHeader();
        IWtcMemoryStream inputStream = message.stream;
        header.loadNetworkToHostOrder(inputStream);

        // Example: with large at 5, the expected number is the normalized 6. An actual 8 logs a
        // difference of 2, and the message is still processed.
        int expectedSequenceNumber = header.normalizeSequenceNumber(lastRXedWtcpSequenceNumberExtended.large + 1);
        int actualSequenceNumber = header.getSequenceNumber();
        // The check is skipped while the counter is still 0 and when the peer sends sequence
        // number 0.
        if ((lastRXedWtcpSequenceNumberExtended.large != 0)
                && (actualSequenceNumber != 0)
                && (actualSequenceNumber != expectedSequenceNumber)) {
            WtcLog.warn(TAG, "*POSSIBLY* invalid Header: " +
                    "lastReceivedWtcpSequenceNumberExtended=0x" + WtcString.toHexString(lastRXedWtcpSequenceNumberExtended.large, 8) + ", " +
                    "expected sequenceNumber=" + WtcString.toHexString(expectedSequenceNumber, 2) + ", " +
                    "actual sequenceNumber=" + WtcString.toHexString(actualSequenceNumber, 2) + ", " +
                    "difference=" + (actualSequenceNumber - expectedSequenceNumber) + ", " +
                    "header=" + header.toString());
        }

        if (traceMessageRawBytes && WtcLog.isEnabled()) {
            int rxedBytes = inputStream.getLength();
            String raw = WtcString.toHexString(inputStream.getBuffer(), 0, rxedBytes);
            WtcLog.debug(TAG, "RX " + rxedBytes + "b (encrypted): " + raw);
        }

        if (traceMessageHeaders) {
            int rxedBytes = inputStream.getLength();
            WtcLog.debug(TAG, "RX " + rxedBytes + "b: header=" + header.toString());
        }
        // The new small value is merged into large by extendSequenceNumber. The resulting large
        // value is what decryptPayload later receives.
        lastRXedWtcpSequenceNumberExtended.small = header.getSequenceNumber();
        header.extendSequenceNumber(lastRXedWtcpSequenceNumberExtended);

        // Both branches queue to the same worker, so received media and control messages are
        // processed in arrival order.
        switch (message.getMessageType()) {
            case WtcpMessageType.MEDIA: {
                threadWorkerMainProcessTx.enqueue(WtcStackWorkItem.TYPE_RXed, lastRXedWtcpSequenceNumberExtended.large, message);
                break;
            }
            default: {
                threadWorkerMainProcessTx.enqueue(WtcStackWorkItem.TYPE_RXed, lastRXedWtcpSequenceNumberExtended.large, message);
                break;
            }
        }
    }

    /**
     * Only an unknown host or a socket timeout lets the search move on to the next server or
     * address. Any other failure stops it.
     */
    private boolean mayTryNextServer(Throwable throwable) {
        boolean mayTryNextServer = false;
        mayTryNextServer |= (throwable instanceof WtcNetworkExceptionPlatform.WtcNetworkUnknownHostException);
        mayTryNextServer |= (throwable instanceof WtcSocketTimeoutException);
        return mayTryNextServer;
    }

    /**
     * Tries the URIs in order until one yields proxies. Example: for [A, B, C], if A fails with an
     * unknown host and B fails with any other error, C is never tried and the exception names B.
     */
    private WtcProxyInfo[] findFirstProxyInfos(WtcUri[] uriServers) throws InterruptedException, WtcStackException.WtcStackProxyLocateException {
        if (uriServers == null || uriServers.length == 0) {
            throw new IllegalArgumentException("uriServers cannot be null or empty");
        }

        WtcUri uriServer = null;
        Throwable throwable = null;
        WtcProxyInfo[] proxyInfos = null;
        for (int i = 0; i < uriServers.length; i++) {
            // Checks for interruption between servers, so a disconnect stops the search before the
            // next attempt.
            WtcStack.checkForInterruptedException();

            uriServer = uriServers[i];
            try {
                proxyInfos = findProxyInfos(uriServer);
                break;
            } catch (Throwable t) {
                throwable = t;
                if (!mayTryNextServer(t)) {
                    break;
                }
            }
        }

        // Reached with null only when every tried URI failed. uriServer and throwable then
        // describe the last attempt.
        if (proxyInfos == null) {
            throw new WtcStackException.WtcStackProxyLocateLocatorException(uriServer, throwable);
        }
        return proxyInfos;
    }

    /**
     * wtcp URIs give one proxy address directly. http and https URIs go to the locator service,
     * whose response lists the proxies. Any other scheme is rejected.
     */
    private WtcProxyInfo[] findProxyInfos(WtcUri uriServer) throws InterruptedException, IOException, WtcLocatorException.WtcLocatorResponseInvalidException, WtcLocatorException.WtcLocatorErrorException {
        if (uriServer == null) {
            throw new IllegalArgumentException("uriServer cannot be null");
        }

        WtcProxyInfo[] proxyInfos = null;
        String scheme = uriServer.getScheme();
        if ("wtcp".equalsIgnoreCase(scheme)) {
            int port = uriServer.getPort();
            if (port == -1) {
                // A wtcp URI without a port uses 4502.
                port = 4502;
            }
            proxyInfos = new WtcProxyInfo[]{new WtcProxyInfo(new WtcInetSocketAddressPlatform(uriServer.getHost(), port))};
        } else if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            if (stack.version != null) {
                // The stack version is added as a "version" query parameter to the locator
                // request.
                WtcUri.Builder builder = uriServer.buildUpon();
                builder.appendQueryParameter("version", stack.version.toString());
                uriServer = builder.build();
            }
            {
                // The listener is read into a local once, so a concurrent change of
                // stack._listener between the null check and the call cannot cause a
                // NullPointerException.
                WtcStackListener listener = stack._listener;
                if (listener != null) {
                    listener.onProxyLocating(stack, uriServer);
                }
            }
            // Attempts are counted before the call, and successes only after a non-error response.
            connectionStatistics.incLocatorAttempts();
            WtcLocatorResponse locatorResponse = WtcLocator.locateProxies(uriServer); // throws
            WtcStack.checkForInterruptedException();
            // An error response from the locator becomes an exception carrying its errorCode.
            if (locatorResponse.isError()) {
                throw new WtcLocatorException.WtcLocatorErrorException(locatorResponse.errorCode);
            }
            connectionStatistics.incLocatorSuccess();
            {
                WtcStackListener listener = stack._listener;
                if (listener != null) {
                    listener.onProxyLocated(stack, locatorResponse.proxyInfos);
                }
            }
            proxyInfos = locatorResponse.proxyInfos;
        } else {
            throw new IllegalArgumentException("remoteAddress scheme must be either wtcp, http, or https");
        }
        return proxyInfos;
    }

    /**
     * Walks every address of every proxy in order and opens a new socket for each attempt.
     * Retryable failures move on to the next address, and any other failure throws at once. The
     * first successful connection is started up and its TCP input stream returned.
     */
    private InputStream connectFirstProxyAddress(WtcUri[] uriServers) throws InterruptedException, IOException, WtcStackException.WtcStackProxyLocateException, WtcStackException.WtcStackProxyConnectException {
        WtcProxyInfo proxyInfo;
        WtcInetSocketAddressPlatform proxyAddress = null;
        Throwable throwable = null;
        InputStream inputStreamTcp = null;

        // find
        WtcProxyInfo[] proxyInfos = findFirstProxyInfos(uriServers);
        if (proxyInfos == null || proxyInfos.length == 0) {
            throw new IllegalArgumentException("proxyInfos cannot be null or empty");
        }

        // connect
        for (int i = 0; i < proxyInfos.length; i++) {
            proxyInfo = proxyInfos[i];
            WtcInetSocketAddressPlatform[] proxyAddresses = proxyInfo.getInetSocketAddresses();
            for (int j = 0; j < proxyAddresses.length; j++) {
                WtcStack.checkForInterruptedException();
                proxyAddress = proxyAddresses[j];
                {
                    WtcStackListener listener = stack._listener;
                    if (listener != null) {
                        listener.onProxyConnecting(stack, proxyAddress);
                    }
                }
                connectionStatistics.incProxyConnectAttempts();
                WtcSocket proxySocket = new WtcSocketPlatform();
                try {
                    WtcLog.info(TAG, "+proxySocket.connect(" + proxyAddress + ", " + stack.connectTimeoutMs + ", " + stack.localAddress + ")");
                    proxySocket.connect(proxyAddress, stack.connectTimeoutMs, stack.localAddress);
                    WtcLog.info(TAG, "-proxySocket.connect(" + proxyAddress + ", " + stack.connectTimeoutMs + ", " + stack.localAddress + ")");
                    WtcStack.checkForInterruptedException();
                    // The name to be logged and reported is replaced by the socket's actual remote
                    // address.
                    proxyAddress = proxySocket.getRemoteAddress();
                    WtcLog.info(TAG, "Connected: " + proxyAddress);
                } catch (Throwable t) {
                    WtcLog.warn(TAG, "-proxySocket.connect(" + proxyAddress + ", " + stack.connectTimeoutMs + ", " + stack.localAddress + ")", t);

                    throwable = t;
                    if (!mayTryNextServer(throwable)) {
                        WtcLog.error(TAG, "Connect Error: " + proxyAddress, throwable);
                        throw new WtcStackException.WtcStackProxyConnectException(proxyAddress, throwable);
                    } else {
                        WtcLog.warn(TAG, "Connect Error: " + proxyAddress, throwable);
                        continue;
                    }
                }
                connectionStatistics.incProxyConnectSuccess();
                // startup() creates the worker before the listener hears onProxyConnected, so the
                // listener can already call send().
                inputStreamTcp = startup(proxySocket);
                {
                    WtcStackListener listener = stack._listener;
                    if (listener != null) {
                        listener.onProxyConnected(stack, proxyInfo, proxyAddress);
                    }
                }
                return inputStreamTcp;
            }
        }

        // Reached only when every address failed with a retryable error. The exception reports the
        // last address tried.
        throw new WtcStackException.WtcStackProxyConnectException(proxyAddress, throwable);
    }

    /**
     * Holds syncObject for the whole setup, so send() and disconnect() block until the socket and
     * the worker exist.
     */
    protected InputStream startup(WtcSocket proxySocketTcp) throws IOException, InterruptedException {
        try {
            WtcLog.info(TAG, "+startup(proxySocketTcp=" + proxySocketTcp + ')');
            InputStream inputStreamTcp;
            synchronized (syncObject) {
                proxyAddress = proxySocketTcp.getRemoteAddress();
                socketTcp = proxySocketTcp;
                inputStreamTcp = proxySocketTcp.getInputStream();
                OutputStream outputStreamTcp = proxySocketTcp.getOutputStream();
                OutputStream outputStreamUdp = null;

                stack.microphone.setBufferListener(stack);

                // The worker runs one priority step below this receive thread.
                final int threadPriorityBase = this.getPriority();
                final int threadPriorityMainProcessTx = threadPriorityBase - 1;
                final int threadPriorityMediaRx = threadPriorityBase + 1;
                final int threadPriorityMediaTx = threadPriorityBase + 1;

                {
                    String name = "threadWorkerMainProcessTx";
                    WtcLog.info(TAG, "Starting " + name);
                    threadWorkerMainProcessTx = new ThreadWorker(name, threadPriorityMainProcessTx, outputStreamTcp, outputStreamUdp);
                    // start() and wait() happen inside the worker's monitor, so its notifyAll in
                    // run() cannot be missed. syncObject stays held during the wait.
                    synchronized (threadWorkerMainProcessTx) {
                        threadWorkerMainProcessTx.start();
                        threadWorkerMainProcessTx.wait();
                    }
                    WtcLog.info(TAG, "Started " + name);
                }
            }
            return inputStreamTcp;
        } finally {
            WtcLog.info(TAG, "-startup(proxySocketTcp=" + proxySocketTcp + ')');
        }
    }

    /**
     * Called from disconnect() and again from the end of run(). socketTcp and the worker
     * references are set to null after release, so a second call skips the socket.
     */
    protected void shutdown(boolean error) {
        try {
            WtcLog.info(TAG, "+shutdown(error=" + error + ')');
            synchronized (syncObject) {
                try {
                    WtcLog.info(TAG, "+shutdown microphone");
                    // The stack is detached as the microphone's buffer listener before the
                    // microphone is closed.
                    stack.microphone.setBufferListener(null);
                    stack.microphone.close(error, null);
                } finally {
                    WtcLog.info(TAG, "-shutdown microphone");
                }
                try {
                    WtcLog.info(TAG, "+shutdown speaker");
                    stack.speaker.close(error);
                } finally {
                    WtcLog.info(TAG, "-shutdown speaker");
                }
                try {
                    WtcLog.info(TAG, "+shutdown messageFilter");
                    messageFilter.close();
                } finally {
                    WtcLog.info(TAG, "-shutdown timeoutTxRequestRxResponse");
                }
                try {
                    WtcLog.info(TAG, "+shutdown socketTcp");
                    if (socketTcp != null) {
                        socketTcp.shutdown();
                        try {
                            WtcLog.info(TAG, "+socketTcp.close()");
                            // A failed close is only logged. socketTcp is set to null either way.
                            socketTcp.close();
                            WtcLog.info(TAG, "-socketTcp.close()");
                        } catch (IOException e) {
                            WtcLog.error(TAG, "socketTcp.close(); // ignore", e);
                        }
                        socketTcp = null;
                    } else {
                        WtcLog.info(TAG, "socketTcp == null; // ignore");
                    }
                } finally {
                    WtcLog.info(TAG, "-shutdown socketTcp");
                }
                try {
                    WtcLog.info(TAG, "+shutdown threads");
                    // Interrupting the worker ends its blocking take(), and it exits without
                    // calling disconnect().
                    WtcStack.interrupt(threadWorkerMainProcessTx, false);
                    threadWorkerMainProcessTx = null;
                    WtcStack.interrupt(threadWorkerMediaRx, false);
                    threadWorkerMediaRx = null;
                    WtcStack.interrupt(threadWorkerMediaTx, false);
                    threadWorkerMediaTx = null;
                } finally {
                    WtcLog.info(TAG, "-shutdown threads");
                }
            }
        } finally {
            WtcLog.info(TAG, "-shutdown(error=" + error + ')');
        }
    }

    /**
     * TCP RX
     */
    @Override
    public void run() {
        try {
            WtcLog.info(TAG, "+run()");
            int remaining = 0;
            int received = 0;
            WtcpHeader.ExtendedNumber lastRXedWtcpSequenceNumberExtended = new WtcpHeader.ExtendedNumber();
            WtcpMessage message = null;
            IWtcMemoryStream inputStream = null;
            byte[] buffer;
            int position;

            // outer layer security; prepare kex
            try {
                // Started before connecting, so building the request can overlap the proxy search
                // and connection.
                kexCryptoClient.createKexRequestAsync(kexSize);
            } catch (Exception ex) {
                WtcLog.error(TAG, "createKexRequest", ex);
                throw new WtcStackException.WtcStackSecurityInitializationException(kexSize, ex);
            }

            // connect
            InputStream inputStreamTcp = connectFirstProxyAddress(stack.remoteAddresses); // throws
            WtcStack.checkForInterruptedException();

            // secure
            if (kexSize == 0) {
                WtcStackListener listener = stack._listener;
                if (listener != null) {
                    listener.onProxySecured(stack, this.kexSize);
                }
            } else {
                {
                    WtcStackListener listener = stack._listener;
                    if (listener != null) {
                        listener.onProxySecuring(stack, this.kexSize);
                    }
                }
                IWtcMemoryStream kexRequestStream;
                try {
                    // Blocks until the background request is ready. Only then is it sent as the
                    // first message.
                    kexRequestStream = kexCryptoClient.waitForKexRequest(); // throws
                } catch (Exception ex) {
                    WtcLog.error(TAG, "waitForKexRequest", ex);
                    throw new WtcStackException.WtcStackSecurityInitializationException(kexSize, ex);
                }
                sendKeyExchange(kexRequestStream);
                WtcStack.checkForInterruptedException();
            }

            // receive loop
            while (true) {
                Thread.yield();

                // allocate
                if (remaining == 0) {
                    message = messagePool.get();
                    inputStream = message.stream;
                    remaining = inputStream.getLength();
                } else {
                    // Limits the stream to what this message still needs, so a read never takes
                    // bytes that belong to the next message.
                    inputStream.setLength(inputStream.getPosition() + remaining);
                }

                // fill
                buffer = inputStream.getBuffer();
                position = inputStream.getPosition();
                received = inputStreamTcp.read(buffer, position, remaining);

                // check
                if (received == -1) {
                    // signalled EOF
                    WtcLog.warn(TAG, "received " + received + " bytes; remote disconnect (end of stream)");
                    throw new WtcStackException.WtcStackRemoteDisconnectException();
                }

                // remaining
                remaining = getBytesRemaining(received, message);
                if (remaining == 0) {
                    onMessageReceived(lastRXedWtcpSequenceNumberExtended, message);
                }
            }
        } catch (Exception e) {
            // Every exception, including interruption, is offered as the exit reason. It is
            // ignored when disconnect() already recorded one.
            setExitReason(e);
        } finally {
            Exception exitReason = getExitReason();
            boolean error = (exitReason != null);
            if (error) {
                // Session close and socket exceptions are logged as warnings, and anything else as
                // an error. A null reason logs nothing.
                if (exitReason instanceof WtcStackException.WtcStackSessionCloseException) {
                    WtcLog.warn(TAG, "run(): EXCEPTION " + exitReason);
                } else if (exitReason instanceof WtcSocketExceptionPlatform) {
                    WtcLog.warn(TAG, "run(): EXCEPTION", exitReason);
                } else {
                    WtcLog.error(TAG, "run(): EXCEPTION", exitReason);
                }
            }
            // proxyAddress is set only in startup(), so disconnects are counted only after a
            // connection succeeded.
            if (proxyAddress != null) {
                connectionStatistics.incProxyDisconnects();
            }
            {
                WtcStackListener listener = stack._listener;
                if (listener != null) {
                    listener.onDisconnected(stack, proxyAddress, exitReason, connectionStatistics);
                }
            }
            // Runs even after disconnect() already shut down. The error flag comes from the
            // recorded reason, not from the exception caught here.
            this.shutdown(error);
            WtcLog.info(TAG, "-run()");
        }
    }

    /**
     * Advances the stream past the bytes just read and returns how many bytes the current message
     * still lacks. 0 means the message is complete. Oversized reads, a wrong header version and
     * unknown message types throw, which ends the connection.
     */
    private int getBytesRemaining(int received, WtcpMessage message) throws WtcStackException.WtcStackMessageReceiveOverflowException, WtcStackException.WtcStackMessageReceiveHeaderInvalidException {
        if (received < 0) {
            throw new IllegalArgumentException("received must be >= 0");
        }

        if (received > WtcpHeader.MAX_PAYLOAD_LENGTH) {
            throw new WtcStackException.WtcStackMessageReceiveOverflowException(WtcpHeader.MAX_PAYLOAD_LENGTH, received);
        }

        IWtcMemoryStream inputStream = message.stream;
        // A read can never exceed the length set before it, so this only trips if the stream
        // length was changed elsewhere.
        if (received > inputStream.getLength()) {
            throw new WtcStackException.WtcStackMessageReceiveOverflowException(inputStream.getLength(), received);
        }

        inputStream.setPosition(inputStream.getPosition() + received);
        int bytesBuffered = inputStream.getPosition();
        // the base header is 4 bytes
        if (bytesBuffered < WtcpHeader.SIZE) {
            WtcLog.warn(TAG, "Message Underflow: expected=4, actual=" + received);
            return WtcpHeader.SIZE - bytesBuffered;
        }

        WtcpHeader headerStream = message.getHeader();
        // The header is parsed exactly once, when the buffer first reaches the header size. Later
        // calls reuse the parsed values.
        if (bytesBuffered == WtcpHeader.SIZE) {
            headerStream.loadNetworkToHostOrder(inputStream);
        }
        if (headerStream.getVersion() != WtcpHeader.CURRENT_VERSION) {
            throw new WtcStackException.WtcStackMessageReceiveHeaderInvalidException(headerStream);
        }
        switch (headerStream.getMessageType()) {
            case WtcpMessageType.MEDIA:
            case WtcpMessageType.CONTROL:
            case WtcpMessageType.KEY_EXCHANGE:
                break;
            default:
                throw new WtcStackException.WtcStackMessageReceiveHeaderInvalidException(headerStream);
        }
        // Example: with a 4-byte header, payload length 12 and 10 bytes buffered, 6 bytes remain.
        return WtcpHeader.SIZE + headerStream.getPayloadLength() - bytesBuffered;
    }
}
