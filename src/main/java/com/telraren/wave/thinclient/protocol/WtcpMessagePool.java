/*
 * Recycles WtcpMessage objects through a queue locked on its own monitor, and builds ready
 * messages from headers, op codes and payload values. get() takes a queued message and resets it,
 * or makes a new one when the queue is empty; finished messages return through add.
 */
package com.telraren.wave.thinclient.protocol;

import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.telraren.wave.thinclient.protocol.headers.WtcpHeader;
import com.telraren.wave.thinclient.protocol.headers.WtcpMediaHeader;
import com.telraren.wave.thinclient.util.WtcArrayQueue;

public class WtcpMessagePool {
    private static final String TAG = WtcLog.TAG(WtcpMessagePool.class);

    private final WtcArrayQueue pool = new WtcArrayQueue("QueueWtcpMessagePool");

    public WtcpMessagePool() { }

    public void maintenance(boolean clear) {
        synchronized (pool) {
            pool.maintenance(clear);
        }
    }

    public void add(WtcpMessage message) {
        synchronized (pool) {
            pool.add(message);
        }
    }

    /**
     * Needs a non-empty queue; get checks the size under the same lock before calling, and Java
     * monitors are reentrant, so the nested lock does not block.
     */
    protected WtcpMessage remove(boolean reset) {
        synchronized (pool) {
            WtcpMessage message = (WtcpMessage)pool.remove();

            if (reset) {
                message.reset();
            }

            return message;
        }
    }

    public WtcpMessage get() {
        WtcpMessage message;

        synchronized (pool) {
            if (pool.size() == 0) {
                message = new WtcpMessage();
            } else {
                message = remove(true);
            }
        }

        return message;
    }

    /**
     * setHeader truncates the stream to zero bytes, then the position is moved past the header so
     * that writing continues after it.
     */
    public WtcpMessage get(WtcpHeader header) {
        WtcpMessage message = get();
        message.setHeader(header);
        message.stream.setPosition(header.getSize());
        return message;
    }

    public WtcpMessage get(byte messageType) {
        return get(new WtcpHeader(messageType, 0, 0));
    }

    public WtcpMessage get(WtcpMediaHeader headerMedia) {
        WtcpMessage message = get();
        message.setSubHeader(headerMedia);
        return message;
    }

    /**
     * get(opCode) and get(opCode, payload) default to a request; every op code form uses version 1
     * and starts with zero CRC, sequence number and transaction id.
     */
    public WtcpMessage get(int opCode) {
        return get(opCode, null);
    }
    public WtcpMessage get(int opCode, Object[] payload) {
        return get(WtcpConstants.WtcpOpType.REQUEST, opCode, payload); // request
    }
    public WtcpMessage get(int opType, int opCode) {
        return get(opType, opCode, null);
    }
    public WtcpMessage get(int opType, int opCode, Object[] payload) {
        return get(new WtcpControlHeader(new WtcpControlHeader.WtcpVersionedOpCode(opType, opCode)), payload);
    }

    public WtcpMessage get(WtcpControlHeader headerControl) {
        return get(headerControl, null);
    }
    /**
     * The payload lands right after the sub header, because setSubHeader leaves the position at
     * the payload offset.
     */
    public WtcpMessage get(WtcpControlHeader headerControl, Object[] payload) {
        WtcpMessage message = get();
        message.setSubHeader(headerControl);
        message.payloadAppend(payload);
        return message;
    }
}
