package com.telraren.wave.thinclient.stubs;

import com.telraren.wave.thinclient.kexcrypto.WtcKexCryptoBase;
import com.telraren.wave.thinclient.kexcrypto.WtcKexCryptoServerSimulator;
import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpMessageType;
import com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpOpCode;
import com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpOpType;
import com.telraren.wave.thinclient.protocol.WtcpMessage;
import com.telraren.wave.thinclient.protocol.WtcpMessagePool;
import com.telraren.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.telraren.wave.thinclient.protocol.headers.WtcpHeader;
import com.telraren.wave.thinclient.protocol.headers.WtcpMediaHeader;
import com.telraren.wave.thinclient.util.IWtcMemoryStream;
import com.telraren.wave.thinclient.util.WtcInt8;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One connection to the proxy stand-in (ProxyStandIn), on its own thread: reads each message,
 * answers a key exchange request (type 3) with WtcKexCryptoServerSimulator and from then on
 * decrypts what it receives and encrypts what it sends, with its own sequence numbers. Without a
 * key exchange it talks plain. Each control request goes to the handler registered for its op code.
 */
public class ProxySession extends Thread {
    private static final String TAG = WtcLog.TAG(ProxySession.class);

    public final ProxyStandIn proxy;
    /** For the areas' timed sends (e.g. pings); cancelled when the session ends. */
    public final Timer timer = new Timer(true);
    public volatile ProxySettings.User user;
    public volatile ProxySettings.Profile profile;
    public final Set<Integer> activeChannels = ConcurrentHashMap.newKeySet();
    public final Set<Integer> mutedChannels = ConcurrentHashMap.newKeySet();
    public final Set<String> activeLines = ConcurrentHashMap.newKeySet();
    /** Keep-alive switches a test may turn off: answering requests, sending ping requests. */
    public volatile boolean answering = true, pinging = true;
    /** The ping id of the client's latest answer to a ping request. */
    public volatile short pingAnswered;

    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final WtcpMessagePool pool = new WtcpMessagePool();
    private final WtcKexCryptoServerSimulator crypto = new WtcKexCryptoServerSimulator((short) 4);
    private final WtcpHeader.ExtendedNumber rxSequence = new WtcpHeader.ExtendedNumber();
    private final byte[] rxBlock = new byte[WtcKexCryptoBase.BLOCK_LENGTH];
    private final byte[] txBlock = new byte[WtcKexCryptoBase.BLOCK_LENGTH];
    private long txSequence;
    private long txControlSequence;
    private long txMediaSequence;
    private int txTransactionId;
    private volatile boolean closing;

    ProxySession(ProxyStandIn proxy, Socket socket) throws IOException {
        super("ProxySession:" + socket.getPort());
        setDaemon(true);
        this.proxy = proxy;
        this.socket = socket;
        this.in = new DataInputStream(socket.getInputStream());
        this.out = socket.getOutputStream();
    }

    public static WtcInt8 errorCode(int code) {
        return new WtcInt8((byte) code);
    }

    @Override
    public void run() {
        try {
            WtcpMessage message;
            while ((message = receive()) != null) {
                switch (message.getMessageType()) {
                case WtcpMessageType.KEY_EXCHANGE:
                    WtcpMessage response = pool.get((byte) WtcpMessageType.KEY_EXCHANGE);
                    response.payloadAppend(crypto.simulateServerResponse(message.stream));
                    send(response);
                    break;
                case WtcpMessageType.CONTROL:
                    dispatch((WtcpControlHeader) message.getSubHeader(), message.stream);
                    break;
                case WtcpMessageType.MEDIA:
                    message.getSubHeader();
                    proxy.onMedia(this, message);
                    break;
                }
                pool.add(message);
            }
        } catch (Exception e) {
            WtcLog.info(TAG, this + " ends: " + e);
        } finally {
            close();
        }
    }

    /** The next message, decrypted, stream at the payload; null at the end of the stream. */
    private WtcpMessage receive() throws Exception {
        WtcpMessage message = pool.get();
        IWtcMemoryStream stream = message.stream;
        try {
            in.readFully(stream.getBuffer(), 0, WtcpHeader.SIZE);
        } catch (EOFException e) {
            return null;
        }
        WtcpHeader header = message.getHeader();
        header.loadNetworkToHostOrder(stream);
        stream.setLength(WtcpHeader.SIZE + header.getPayloadLength());
        in.readFully(stream.getBuffer(), WtcpHeader.SIZE, header.getPayloadLength());
        rxSequence.small = header.getSequenceNumber();
        crypto.decryptPayload(header.extendSequenceNumber(rxSequence), message, rxBlock);
        return message;
    }

    private void dispatch(WtcpControlHeader h, IWtcMemoryStream in) throws Exception {
        WtcLog.debug(TAG, this + " RX " + h);
        if (h.isResponse() && h.getOpCode() == WtcpOpCode.PING) {
            pingAnswered = in.readInt16();
        }
        if (closing || !h.isRequest() || !answering) {
            return;
        }
        proxy.op(h.getOpCode()).handle(this, h, in);
    }

    public void reply(WtcpControlHeader request, Object... payload) {
        send(WtcpOpType.RESPONSE, request.getOpCode(), request.transactionId, payload);
    }

    public void error(WtcpControlHeader request, Object... payload) {
        send(WtcpOpType.ERROR, request.getOpCode(), request.transactionId, payload);
    }

    public void unsolicited(int opCode, Object... payload) {
        send(WtcpOpType.UNSOLICITED, opCode, -1, payload);
    }

    public void request(int opCode, Object... payload) {
        send(WtcpOpType.REQUEST, opCode, -1, payload);
    }

    public void media(byte[] buffer, int offset, int length) {
        WtcpMessage message = pool.get(new WtcpMediaHeader());
        message.payloadSet(buffer, offset, length);
        send(message);
    }

    /** transactionId -1 takes this side's next one. */
    private synchronized void send(int opType, int opCode, int transactionId, Object[] payload) {
        WtcpControlHeader h = new WtcpControlHeader(new WtcpControlHeader.WtcpVersionedOpCode(opType, opCode));
        h.transactionId = (transactionId == -1) ? (txTransactionId = WtcpControlHeader.getNextTransactionId(txTransactionId)) : transactionId;
        send(pool.get(h, payload));
    }

    /** Numbers, encrypts and writes the message as WtcStackConnectionManager does for its own. */
    private synchronized void send(WtcpMessage message) {
        if (socket.isClosed()) {
            return;
        }
        IWtcMemoryStream stream = message.stream;
        WtcpHeader header = message.getHeader();
        long sequence = txSequence++;
        header.setSequenceNumber(header.normalizeSequenceNumber(sequence));
        header.setPayloadLength(stream.getLength() - WtcpHeader.SIZE);
        if (header.getMessageType() == WtcpMessageType.CONTROL) {
            WtcpControlHeader control = (WtcpControlHeader) message.getSubHeader();
            control.sequenceNumber = control.normalizeSequenceNumber(++txControlSequence);
            control.dumpHostToNetworkOrder(stream);
            control.crc = control.calculateCrc(stream.getBuffer(), stream.getLength());
            message.setSubHeader(control);
            WtcLog.debug(TAG, this + " TX " + control);
        } else if (header.getMessageType() == WtcpMessageType.MEDIA) {
            WtcpMediaHeader media = (WtcpMediaHeader) message.getSubHeader();
            media.setSequenceNumber(media.normalizeSequenceNumber(++txMediaSequence));
            message.setSubHeader(media);
        }
        try {
            message.dumpHeaderHostToNetworkOrder();
            crypto.encryptPayload(sequence, message, txBlock);
            out.write(stream.getBuffer(), 0, stream.getLength());
            out.flush();
        } catch (Exception e) {
            WtcLog.warn(TAG, this + " send failed: " + e);
            close();
        }
        pool.add(message);
    }

    /** After a last reply: takes no more requests and ends when the client closes (or in 5 s). */
    public void finish() throws IOException {
        closing = true;
        timer.cancel();
        socket.setSoTimeout(5000);
    }

    public void close() {
        closing = true;
        timer.cancel();
        try {
            socket.close();
        } catch (IOException e) {
            WtcLog.warn(TAG, this + " close: " + e);
        }
        proxy.sessions.remove(this);
    }

    @Override
    public String toString() {
        return getName() + (user == null ? "" : "(" + user.username + ")");
    }
}
