package com.telraren.wave.thinclient.stubs;

import static com.telraren.wave.thinclient.stubs.ProxySession.errorCode;

import com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpCallProgressState;
import com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpCallType;
import com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpErrorCodes;
import com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpOpCode;
import com.telraren.wave.thinclient.protocol.WtcpMessage;
import com.telraren.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.telraren.wave.thinclient.protocol.types.WtcpCallOffer;
import com.telraren.wave.thinclient.protocol.types.WtcpStringList;
import com.telraren.wave.thinclient.util.IWtcMemoryStream;
import com.telraren.wave.thinclient.util.WtcInt32;
import com.telraren.wave.thinclient.util.WtcInt8;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The phone part of the proxy stand-in (ProxyStandIn), a small exchange between its sessions:
 * PhoneLinesSetActive (a session's active lines among its user's), CallMake to another session's
 * active line (progress to the caller, an offer to the callee), CallAnswer, CallHangup, CallDtmf,
 * CallPushToTalkOn/Off, and the talking party's media relayed to the other party.
 */
public class CallOps {
    private static class Call {
        final int id;
        final ProxySession caller, callee;
        volatile ProxySession talker;

        Call(int id, ProxySession caller, ProxySession callee) {
            this.id = id;
            this.caller = caller;
            this.callee = callee;
        }

        ProxySession peer(ProxySession s) {
            return s == caller ? callee : caller;
        }
    }

    private final ProxyStandIn proxy;
    private final Map<Integer, Call> calls = new ConcurrentHashMap<>();
    private final AtomicInteger lastCallId = new AtomicInteger();

    CallOps(ProxyStandIn proxy) {
        this.proxy = proxy;
        proxy.on(WtcpOpCode.PHONE_LINES_SET_ACTIVE, this::setActive);
        proxy.on(WtcpOpCode.CALL_MAKE, this::make);
        proxy.on(WtcpOpCode.CALL_ANSWER, (s, h, in) -> {
            int id = in.readInt32();
            Call c = calls.get(id);
            if (c == null || c.callee != s) {
                s.error(h, int32(id), errorCode(WtcpErrorCodes.NOT_FOUND));
                return;
            }
            s.reply(h, int32(id), errorCode(WtcpErrorCodes.OK));
            c.caller.unsolicited(WtcpOpCode.CALL_PROGRESS, int32(id), new WtcInt8((byte) WtcpCallProgressState.CONNECTED));
            s.unsolicited(WtcpOpCode.CALL_PROGRESS, int32(id), new WtcInt8((byte) WtcpCallProgressState.CONNECTED));
        });
        proxy.on(WtcpOpCode.CALL_HANGUP, (s, h, in) -> {
            Call c = call(s, h, in.readInt32());
            if (c != null) {
                calls.remove(c.id);
                s.reply(h, int32(c.id), errorCode(WtcpErrorCodes.OK));
                c.peer(s).unsolicited(WtcpOpCode.CALL_HANGUP, int32(c.id), errorCode(WtcpErrorCodes.OK));
            }
        });
        proxy.on(WtcpOpCode.CALL_DTMF, (s, h, in) -> {
            Call c = call(s, h, in.readInt32());
            if (c != null) {
                String digits = in.readString();
                s.reply(h, errorCode(WtcpErrorCodes.OK));
                c.peer(s).unsolicited(WtcpOpCode.CALL_DTMF, int32(c.id), digits);
            }
        });
        proxy.on(WtcpOpCode.CALL_PUSH_TO_TALK_ON, (s, h, in) -> {
            Call c = call(s, h, in.readInt32());
            if (c != null) {
                c.talker = s;
                s.reply(h, int32(c.id), errorCode(WtcpErrorCodes.OK));
            }
        });
        proxy.on(WtcpOpCode.CALL_PUSH_TO_TALK_OFF, (s, h, in) -> {
            Call c = call(s, h, in.readInt32());
            if (c != null) {
                if (c.talker == s) {
                    c.talker = null;
                }
                s.reply(h, int32(c.id), errorCode(WtcpErrorCodes.OK));
            }
        });
    }

    private static WtcInt32 int32(int value) {
        return WtcInt32.valueOf(value, false);
    }

    /**
     * The named lines of the session's user become its active lines; then one PhoneLineStatus per
     * user line (OK if active, GENERAL if not) and NOT_FOUND for each named number the user lacks.
     */
    private void setActive(ProxySession s, WtcpControlHeader h, IWtcMemoryStream in) {
        WtcpStringList numbers = new WtcpStringList(in);
        if (s.user == null) {
            s.error(h, errorCode(WtcpErrorCodes.NOT_LOGGED_IN));
            return;
        }
        s.activeLines.clear();
        for (Object number : numbers) {
            if (s.user.lines.contains(number)) {
                s.activeLines.add((String) number);
            }
        }
        s.reply(h, errorCode(WtcpErrorCodes.OK));
        for (String line : s.user.lines) {
            s.unsolicited(WtcpOpCode.PHONE_LINE_STATUS, line, errorCode(s.activeLines.contains(line) ? WtcpErrorCodes.OK : WtcpErrorCodes.GENERAL));
        }
        for (Object number : numbers) {
            if (!s.user.lines.contains(number)) {
                s.unsolicited(WtcpOpCode.PHONE_LINE_STATUS, number, errorCode(WtcpErrorCodes.NOT_FOUND));
            }
        }
    }

    /** To a number that is another session's active line, from one of the caller's active lines. */
    private void make(ProxySession s, WtcpControlHeader h, IWtcMemoryStream in) {
        byte type = in.readInt8();
        String line = in.readString(), remote = in.readString();
        ProxySession callee = null;
        for (ProxySession other : proxy.sessions) {
            if (other != s && other.activeLines.contains(remote)) {
                callee = other;
            }
        }
        int code = callee == null ? WtcpErrorCodes.NOT_FOUND : s.activeLines.contains(line) ? WtcpErrorCodes.OK : WtcpErrorCodes.NOT_ALLOWED;
        if (code != WtcpErrorCodes.OK) {
            s.error(h, int32(0), remote, errorCode(code));
            return;
        }
        Call c = new Call(lastCallId.incrementAndGet(), s, callee);
        calls.put(c.id, c);
        s.reply(h, int32(c.id), remote, errorCode(WtcpErrorCodes.OK));
        s.unsolicited(WtcpOpCode.CALL_PROGRESS, int32(c.id), new WtcInt8((byte) WtcpCallProgressState.PROCEEDING));
        String name = (type == WtcpCallType.ENDPOINT ? "EP#" : "") + s.user.name;
        callee.unsolicited(WtcpOpCode.CALL_OFFER, new WtcpCallOffer(c.id, name, line, remote));
        s.unsolicited(WtcpOpCode.CALL_PROGRESS, int32(c.id), new WtcInt8((byte) WtcpCallProgressState.RINGING));
    }

    /** The call of that id with s as a party, or null after an error reply (NOT_FOUND). */
    private Call call(ProxySession s, WtcpControlHeader h, int id) {
        Call c = calls.get(id);
        if (c != null && (c.caller == s || c.callee == s)) {
            return c;
        }
        if (h.getOpCode() == WtcpOpCode.CALL_DTMF) {
            s.error(h, errorCode(WtcpErrorCodes.NOT_FOUND));
        } else {
            s.error(h, int32(id), errorCode(WtcpErrorCodes.NOT_FOUND));
        }
        return null;
    }

    /** Relays a talking party's media (stream at the payload) to the other party; false if none. */
    boolean media(ProxySession from, WtcpMessage message) {
        IWtcMemoryStream stream = message.stream;
        boolean relayed = false;
        for (Call c : calls.values()) {
            if (c.talker == from) {
                c.peer(from).media(stream.getBuffer(), stream.getPosition(), stream.getLength() - stream.getPosition());
                relayed = true;
            }
        }
        return relayed;
    }
}
