package com.telraren.wave.thinclient.stubs;

import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.protocol.WtcpMessage;
import com.telraren.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.telraren.wave.thinclient.util.IWtcMemoryStream;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the push-to-talk proxy server, which can't be had here: a TCP server on 127.0.0.1
 * speaking the project's own protocol (WtcpMessage framing, the key exchange of
 * WtcKexCryptoServerSimulator, the payload layouts of WtcStack), with a thread per connection
 * (ProxySession). Its users, profiles and channels come from ProxySettings. Each area of the
 * protocol is a class that registers a handler per op code with on(): SessionOps, EndpointOps, ChannelOps, CallOps.
 * Tests start and stop it and look at or change its state as an administrator would.
 */
public class ProxyStandIn {
    private static final String TAG = WtcLog.TAG(ProxyStandIn.class);

    /** Handles one control request; in is positioned at the request's payload. */
    public interface Op {
        void handle(ProxySession session, WtcpControlHeader request, IWtcMemoryStream in) throws Exception;
    }

    public final ProxySettings settings;
    public final List<ProxySession> sessions = new CopyOnWriteArrayList<>();
    public final ChannelOps channels;
    public final CallOps calls;
    private final Map<Integer, Op> ops = new ConcurrentHashMap<>();
    private ServerSocket server;

    public ProxyStandIn(ProxySettings settings) {
        this.settings = settings;
        new SessionOps(this);
        new EndpointOps(this);
        channels = new ChannelOps(this);
        calls = new CallOps(this);
    }

    public ProxyStandIn() throws IOException {
        this(ProxySettings.load(ProxySettings.DEFAULT_FILE));
    }

    public void on(int opCode, Op op) {
        ops.put(opCode, op);
    }

    Op op(int opCode) {
        return ops.get(opCode);
    }

    /** Port 0 takes any free port; getPort() tells which. */
    public ProxyStandIn start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::accept, "ProxyStandIn:" + getPort());
        thread.setDaemon(true);
        thread.start();
        WtcLog.info(TAG, "listening on " + getUri());
        return this;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public String getUri() {
        return "wtcp://127.0.0.1:" + getPort();
    }

    public void stop() throws IOException {
        server.close();
        for (ProxySession session : sessions) {
            session.close();
        }
    }

    private void accept() {
        try {
            while (true) {
                ProxySession session = new ProxySession(this, server.accept());
                sessions.add(session);
                session.start();
            }
        } catch (IOException e) {
            WtcLog.info(TAG, "accept ended: " + e);
        }
    }

    /** A media message received from a session (stream at its payload). */
    void onMedia(ProxySession from, WtcpMessage message) {
        if (!calls.media(from, message)) {
            channels.media(from, message);
        }
    }
}
