/*
 * Speaks the thin-client protocol over a WtcStackConnectionManager. Each send method packs its
 * arguments, in order, into the payload of a control message and returns the transaction id the
 * manager gives back. Until connect() has run there is no manager, and every send returns null
 * without doing anything. Received messages come in through processReceivedMessage: media is
 * written to the speaker, control payloads are decoded and handed to the listener, and ping
 * requests are answered. The stack also sends a ping of its own when the proxy's pings stop, and
 * forwards encoded microphone buffers as media messages.
 */
package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.media.WtcMediaDeviceMicrophone;
import com.telraren.wave.thinclient.media.WtcMediaDeviceSpeaker;
import com.telraren.wave.thinclient.media.WtcMediaExceptionPlatform;
import com.telraren.wave.thinclient.net.WtcInetSocketAddressPlatform;
import com.telraren.wave.thinclient.net.WtcUri;
import com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpMessageType;
import com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpOpCode;
import com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpOpType;
import com.telraren.wave.thinclient.protocol.WtcpMessage;
import com.telraren.wave.thinclient.protocol.headers.WtcpControlHeader;
import com.telraren.wave.thinclient.protocol.headers.WtcpMediaHeader;
import com.telraren.wave.thinclient.protocol.types.WtcpAddressBookInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpCallAnswer;
import com.telraren.wave.thinclient.protocol.types.WtcpCallDtmf;
import com.telraren.wave.thinclient.protocol.types.WtcpCallHangup;
import com.telraren.wave.thinclient.protocol.types.WtcpCallInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpCallOffer;
import com.telraren.wave.thinclient.protocol.types.WtcpCallProgress;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelActivity;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelIdErrorDictionary;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelIdList;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointProperties;
import com.telraren.wave.thinclient.protocol.types.WtcpErrorCode;
import com.telraren.wave.thinclient.protocol.types.WtcpKeyValueList;
import com.telraren.wave.thinclient.protocol.types.WtcpProfileInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpStringList;
import com.telraren.wave.thinclient.util.IWtcMemoryStream;
import com.telraren.wave.thinclient.util.WtcInt16;
import com.telraren.wave.thinclient.util.WtcInt32;
import com.telraren.wave.thinclient.util.WtcInt8;
import com.telraren.wave.thinclient.util.WtcString;
import com.telraren.wave.thinclient.util.WtcVersionString;

/**
 * The protocol: builds each request for the connection manager and hands each received message
 * to the listener. Payload layouts are the order of the payloadAppend arguments and of the reads
 * in processReceivedMessage.
 */
public class WtcStack implements WtcPingRequestRxTimeout.IPingRequestRxTimeoutListener, WtcMediaDeviceMicrophone.IWtcMediaMicrophoneBufferListener {
    private static final String TAG = WtcLog.TAG(WtcStack.class);

    /**
     * Each callback reads this once into a local, so swapping the listener mid-message cannot mix
     * two listeners. While it is null, media still plays, ping requests are still answered and
     * SESSION_CLOSE still throws, but nothing else is reported.
     */
    volatile WtcStackListener _listener;
    final WtcConnectionStatistics connectionStatistics;
    final WtcMediaDeviceMicrophone microphone;
    final WtcMediaDeviceSpeaker speaker;
    final WtcUri[] remoteAddresses;
    final WtcVersionString version;
    final int connectTimeoutMs;
    final WtcInetSocketAddressPlatform localAddress;
    /**
     * Given to each new connection manager, and reported to the listener when a key exchange
     * message arrives.
     */
    private final int kexSize;
    /**
     * Set by connect(). Each sender reads it once into a local, so getMessage and send always go
     * to the same manager even if connect runs meanwhile.
     */
    private volatile WtcStackConnectionManager connectionManager;

    public WtcStack(WtcMediaDeviceMicrophone microphone, WtcMediaDeviceSpeaker speaker, WtcConnectionStatistics connectionStatistics,
            WtcVersionString version, WtcUri[] remoteAddresses, int kexSize, int connectTimeoutMs, WtcInetSocketAddressPlatform localAddress) {
        // The constructor only stores its arguments; nothing touches the network until connect().
        this.microphone = microphone;
        this.speaker = speaker;
        this.connectionStatistics = connectionStatistics;
        this.version = version;
        this.remoteAddresses = remoteAddresses;
        this.kexSize = kexSize;
        this.connectTimeoutMs = connectTimeoutMs;
        this.localAddress = localAddress;
    }

    public void setListener(WtcStackListener listener) {
        _listener = listener;
    }

    public void connect() {
        // Builds a fresh manager at normal thread priority. The field is set before start(), so
        // the stack's senders can already reach the manager when its thread begins running.
        WtcStackConnectionManager manager = new WtcStackConnectionManager(this, Thread.NORM_PRIORITY, kexSize);
        connectionManager = manager;
        manager.start();
    }

    public void disconnect() {
        WtcStackConnectionManager manager = connectionManager;
        // Before the first connect there is no manager and this does nothing.
        if (manager != null) {
            manager.disconnect(null);
        }
    }

    /**
     * Shows only whether a secret was given, e.g. for logging a password.
     */
    public static String censor(String value) {
        // Null or empty values are passed to WtcString.quote, and anything else prints as eight
        // asterisks. A log line then shows whether a password was given without showing its length
        // or content.
        return WtcString.isNullOrEmpty(value) ? WtcString.quote(value) : "\"********\"";
    }

    /**
     * Interrupts thread (null is ignored) and, if join, waits for it to end.
     */
    public static void interrupt(Thread thread, boolean join) {
        // A null thread is ignored.
        if (thread == null) {
            return;
        }
        thread.interrupt();
        // A thread joining itself would wait forever, so the join is skipped when thread is the
        // caller.
        if (join && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // The InterruptedException cleared the interrupt flag; it is set again so the
                // caller's own checks still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    public static void checkForInterruptedException() throws InterruptedException {
        // Thread.interrupted() both tests and clears the flag, so one interruption is turned into
        // exactly one exception.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    //
    // Sending
    //
    private Integer send(int opType, int opCode, Object[] payload) {
        // Without a manager, nothing is built and the result is null. Otherwise the manager
        // supplies a message with the op type and code, the payload elements are appended in array
        // order, and this order is the wire layout. manager.send supplies the returned transaction
        // id.
        WtcStackConnectionManager manager = connectionManager;
        if (manager == null) {
            return null;
        }
        WtcpMessage message = manager.getMessage(opType, opCode);
        message.payloadAppend(payload);
        return manager.send(message);
    }

    private Integer send(int opCode, Object[] payload) {
        // Every public sender goes through this overload, so they all send REQUESTs. Only the ping
        // reply in processReceivedMessage sends a RESPONSE.
        return send(WtcpOpType.REQUEST, opCode, payload);
    }

    public Integer sendSessionOpen(WtcInt8 codec, WtcInt8 scale, WtcInt8 sessionTimeoutSeconds, String description) {
        // Payload order: codec, scale, session timeout in seconds as an 8-bit value, then the
        // description.
        return send(WtcpOpCode.SESSION_OPEN, new Object[] { codec, scale, sessionTimeoutSeconds, description });
    }

    public Integer sendSessionClose() {
        return send(WtcpOpCode.SESSION_CLOSE, null);
    }

    public Integer sendSetCredentials(String username, String password, String license, String profileId) {
        // The successful reply carries a profile list, a channel list and a string list of phone
        // line numbers.
        return send(WtcpOpCode.SET_CREDENTIALS, new Object[] { username, password, license, profileId });
    }

    public Integer sendChannelSetActive(WtcpChannelIdList channelIds) {
        // Channel set-active, push-to-talk and mute each send a whole channel id list. Each reply
        // comes back as a WtcpChannelIdErrorDictionary.
        return send(WtcpOpCode.CHANNEL_SET_ACTIVE, new Object[] { channelIds });
    }

    public Integer sendChannelPushToTalk(WtcpChannelIdList channelIds) {
        return send(WtcpOpCode.CHANNEL_PUSH_TO_TALK, new Object[] { channelIds });
    }

    public Integer sendChannelMute(WtcpChannelIdList channelIds) {
        return send(WtcpOpCode.CHANNEL_MUTE, new Object[] { channelIds });
    }

    public Integer sendChannelActivityRequest(WtcInt32 channelId) {
        return send(WtcpOpCode.CHANNEL_ACTIVITY, new Object[] { channelId });
    }

    public Integer sendChannelPropertiesGet(WtcInt32 channelId, WtcpStringList keys) {
        return send(WtcpOpCode.CHANNEL_PROPERTIES_GET, new Object[] { channelId, keys });
    }

    public Integer sendChannelPropertiesSet(WtcInt32 channelId, WtcpKeyValueList properties) {
        return send(WtcpOpCode.CHANNEL_PROPERTIES_SET, new Object[] { channelId, properties });
    }

    public Integer sendEndpointLookup(WtcInt32 channelId, WtcInt32 flagsInclude, WtcInt32 flagsExclude, WtcInt8 pageSize, WtcInt16 pageNumber, String search) {
        // Payload order: channel id, include flags, exclude flags, 8-bit page size, 16-bit page
        // number, search text.
        return send(WtcpOpCode.ENDPOINT_LOOKUP, new Object[] { channelId, flagsInclude, flagsExclude, pageSize, pageNumber, search });
    }

    public Integer sendEndpointPropertiesGet(String endpointId, String[] keys) {
        return sendEndpointPropertiesGet(endpointId, new WtcpStringList(keys));
    }

    public Integer sendEndpointPropertiesGet(String endpointId, WtcpStringList keys) {
        return send(WtcpOpCode.ENDPOINT_PROPERTIES_GET, new Object[] { endpointId, keys });
    }

    public Integer sendEndpointPropertiesSet(WtcpKeyValueList properties) {
        return send(WtcpOpCode.ENDPOINT_PROPERTIES_SET, new Object[] { properties });
    }

    public Integer sendEndpointPropertyFilterSet(int mode, String filter) {
        // The int mode goes out as a WtcInt32 ahead of the filter string.
        return send(WtcpOpCode.ENDPOINT_PROPERTY_FILTER_SET, new Object[] { WtcInt32.valueOf(mode, false), filter });
    }

    public Integer sendAddressBookRequest(short version, String filter) {
        // The short version goes out as a WtcInt16. The ADDRESS_BOOK reply reads back a 16-bit
        // version before its error code and list.
        return send(WtcpOpCode.ADDRESS_BOOK, new Object[] { new WtcInt16(version), filter });
    }

    public Integer sendPhoneLinesSetActive(WtcpStringList numbers) {
        // The reply carries only an error code and not the numbers, so a caller has to keep the
        // numbers by transaction id.
        return send(WtcpOpCode.PHONE_LINES_SET_ACTIVE, new Object[] { numbers });
    }

    public Integer sendCallMake(byte callType, String phoneLineNumber, String remoteNumber) {
        // The call type goes out as a single byte (WtcInt8), ahead of the line and remote numbers.
        return send(WtcpOpCode.CALL_MAKE, new Object[] { new WtcInt8(callType), phoneLineNumber, remoteNumber });
    }

    public Integer sendCallAnswer(int callId) {
        // Answer, hangup and DTMF all lead with the call id as a WtcInt32.
        return send(WtcpOpCode.CALL_ANSWER, new Object[] { WtcInt32.valueOf(callId, false) });
    }

    public Integer sendCallHangup(int callId) {
        return send(WtcpOpCode.CALL_HANGUP, new Object[] { WtcInt32.valueOf(callId, false) });
    }

    public Integer sendCallDtmf(int callId, String digits) {
        return send(WtcpOpCode.CALL_DTMF, new Object[] { WtcInt32.valueOf(callId, false), digits });
    }

    public Integer sendCallPushToTalk(int callId, boolean on) {
        // On and off use two separate op codes rather than a flag; processReceivedMessage has a
        // matching case for each.
        return send(on ? WtcpOpCode.CALL_PUSH_TO_TALK_ON : WtcpOpCode.CALL_PUSH_TO_TALK_OFF, new Object[] { WtcInt32.valueOf(callId, false) });
    }

    /**
     * No ping request came from the proxy in time: the listener names the ping id and a ping
     * request carrying it goes out.
     */
    public short onPingRequestRxTimeout(long timeoutMs, long elapsedMs, short lastPingRequestTxId) {
        // With no listener, nothing is sent and the previous id is returned unchanged.
        WtcStackListener listener = _listener;
        if (listener == null) {
            return lastPingRequestTxId;
        }
        // The listener picks the new ping id. It is sent as a PING request, and the id is returned
        // so the caller records it as the last one sent. The transaction id from send is not used.
        short pingId = listener.onPingRequestRxTimeout(this, timeoutMs, elapsedMs, lastPingRequestTxId);
        send(WtcpOpCode.PING, new Object[] { new WtcInt16(pingId) });
        return pingId;
    }

    public void onMicrophoneBuffer(byte[] encodedData, int encodedOffset, int encodedLength) {
        WtcStackConnectionManager manager = connectionManager;
        // Before connect, microphone buffers are dropped.
        if (manager == null) {
            return;
        }
        // Each buffer becomes one media message with a fresh header, carrying only the given slice
        // of encodedData.
        WtcpMessage message = manager.getMessage(new WtcpMediaHeader());
        message.payloadSet(encodedData, encodedOffset, encodedLength);
        manager.send(message);
    }

    //
    // Receiving
    //
    public void processKeyExchangeMessage(IWtcMemoryStream inputStream) {
        WtcStackListener listener = _listener;
        // The stream is not read. Any key exchange message that reaches here is reported as
        // secured, with the configured kexSize.
        if (listener != null) {
            listener.onProxySecured(this, kexSize);
        }
    }

    /**
     * Op type 4 (error) carries the error layout only for ops whose listener has an error
     * overload; every other op has one layout for all op types.
     */
    public void processReceivedMessage(WtcpMessage message, boolean cancelled) throws WtcStackException.WtcStackSessionCloseException, WtcMediaExceptionPlatform {
        // The listener is read once so the whole message is handled by one listener.
        final WtcStackListener listener = _listener;
        final IWtcMemoryStream in = message.stream;

        if (message.getMessageType() == WtcpMessageType.MEDIA) {
            WtcpMediaHeader mediaHeader = (WtcpMediaHeader) message.getSubHeader();
            // Everything from the current position to the end of the stream is audio. For example,
            // with position 12 and length 172, 160 bytes go to the speaker, and the listener gets
            // only that length.
            int offset = in.getPosition();
            int length = in.getLength() - offset;
            speaker.write(in.getBuffer(), offset, length);
            if (listener != null) {
                listener.onMessageReceivedMedia(this, mediaHeader, length);
            }
            return;
        }

        final WtcpControlHeader h = (WtcpControlHeader) message.getSubHeader();
        final int opCode = h.getOpCode();
        final boolean error = h.isError();
        // A cancelled message returns before any payload is read. This is checked before the
        // request branch, so even a cancelled ping request gets no reply.
        if (cancelled) {
            WtcLog.info(TAG, "Ignoring response to a superseded request: " + h);
            return;
        }
        if (h.isRequest()) {
            // PING is the only proxy request handled. The same id goes back as a RESPONSE before
            // the listener hears of it; every other request is logged and dropped.
            if (opCode == WtcpOpCode.PING) {
                short pingId = in.readInt16();
                send(WtcpOpType.RESPONSE, WtcpOpCode.PING, new Object[] { new WtcInt16(pingId) });
                if (listener != null) {
                    listener.onPing(this, h, pingId);
                }
            } else {
                WtcLog.warn(TAG, "Unhandled request " + h);
            }
            return;
        }
        // SESSION_CLOSE is checked before the null-listener return, so it always ends processing
        // with an exception carrying the unsolicited flag and the error code. The listener, if
        // set, is told first.
        if (opCode == WtcpOpCode.SESSION_CLOSE) {
            WtcpErrorCode errorCode = new WtcpErrorCode(in);
            if (listener != null) {
                listener.onSessionClose(this, h, errorCode);
            }
            throw new WtcStackException.WtcStackSessionCloseException(h.isUnsolicited(), errorCode);
        }
        // Every other op needs a listener; without one, its payload is not parsed at all.
        if (listener == null) {
            return;
        }

        // Java evaluates arguments left to right, so the argument order in each listener call is
        // the order the fields are read from the payload. Reordering the arguments would misparse
        // the message.
        switch (opCode) {
        case WtcpOpCode.SESSION_OPEN:
            if (error) {
                listener.onSessionOpen(this, h, new WtcpErrorCode(in));
            } else {
                // A successful open reads a string, an int32 and a version string, in that order.
                listener.onSessionOpen(this, h, in.readString(), WtcInt32.valueOf(in.readInt32(), false), new WtcVersionString(in.readString()));
            }
            break;
        case WtcpOpCode.SESSION_RESUME:
            // SESSION_RESUME has one layout for all op types: an error code, then a string.
            listener.onSessionResume(this, h, new WtcpErrorCode(in), in.readString());
            break;
        case WtcpOpCode.SET_CREDENTIALS:
            if (error) {
                // Even the error layout carries a profile list after the error code.
                listener.onSetCredentials(this, h, new WtcpErrorCode(in), new WtcpProfileInfoList(in));
            } else {
                // Success layout: string, int8, profiles, channels, then the phone line numbers as
                // a string list.
                listener.onSetCredentials(this, h, in.readString(), in.readInt8(), new WtcpProfileInfoList(in), new WtcpChannelInfoList(in), new WtcpStringList(in));
            }
            break;
        case WtcpOpCode.PING:
            // A PING arriving as a response answers one of the stack's own pings and is reported
            // with its id.
            listener.onPing(this, h, in.readInt16());
            break;
        case WtcpOpCode.CHANNEL_SET_ACTIVE:
            listener.onChannelSetActive(this, h, new WtcpChannelIdErrorDictionary(in));
            break;
        case WtcpOpCode.CHANNEL_PUSH_TO_TALK:
            listener.onChannelPushToTalk(this, h, new WtcpChannelIdErrorDictionary(in));
            break;
        case WtcpOpCode.CHANNEL_MUTE:
            listener.onChannelMute(this, h, new WtcpChannelIdErrorDictionary(in));
            break;
        case WtcpOpCode.CHANNEL_CHANGE:
            // Two int8 values and an int32. The first int8 becomes a boolean (any nonzero is
            // true), and the second is passed as read.
            listener.OnChannelChange(this, h, in.readInt8() != 0, in.readInt8(), in.readInt32());
            break;
        case WtcpOpCode.CHANNEL_ACTIVITY:
            if (error) {
                listener.onChannelActivity(this, h, new WtcpErrorCode(in));
            } else {
                listener.onChannelActivity(this, h, new WtcpChannelActivity(in));
            }
            break;
        case WtcpOpCode.CHANNEL_PROPERTIES_GET: {
            // The channel id comes before both layouts, so it is read before branching on error.
            int channelId = in.readInt32();
            if (error) {
                listener.onChannelPropertiesGet(this, h, channelId, new WtcpErrorCode(in));
            } else {
                listener.onChannelPropertiesGet(this, h, channelId, new WtcpKeyValueList(in));
            }
            break;
        }
        case WtcpOpCode.CHANNEL_PROPERTIES_SET:
            // Properties-set has one layout: channel id, then error code.
            listener.onChannelPropertiesSet(this, h, in.readInt32(), new WtcpErrorCode(in));
            break;
        case WtcpOpCode.ENDPOINT_LOOKUP: {
            // As with properties-get, the channel id is read first. Success then carries two int16
            // values before the endpoint list.
            int channelId = in.readInt32();
            if (error) {
                listener.onEndpointLookup(this, h, channelId, new WtcpErrorCode(in));
            } else {
                listener.onEndpointLookup(this, h, channelId, in.readInt16(), in.readInt16(), new WtcpEndpointInfoList(in));
            }
            break;
        }
        case WtcpOpCode.ENDPOINT_PROPERTIES_GET:
            if (error) {
                listener.onEndpointPropertiesGet(this, h, new WtcpErrorCode(in));
            } else {
                listener.onEndpointPropertiesGet(this, h, new WtcpEndpointProperties(in));
            }
            break;
        case WtcpOpCode.ENDPOINT_PROPERTIES_SET:
            listener.onEndpointPropertiesSet(this, h, new WtcpErrorCode(in));
            break;
        case WtcpOpCode.ENDPOINT_PROPERTY_FILTER_SET:
            listener.onEndpointPropertyFilterSet(this, h, new WtcpErrorCode(in));
            break;
        case WtcpOpCode.ADDRESS_BOOK:
            // Always a 16-bit version, an error code and an address book list, whatever the op
            // type.
            listener.onAddressBook(this, h, new WtcInt16(in.readInt16()), new WtcpErrorCode(in), new WtcpAddressBookInfoList(in));
            break;
        case WtcpOpCode.PHONE_LINES_SET_ACTIVE:
            listener.onPhoneLinesSetActive(this, h, new WtcpErrorCode(in));
            break;
        case WtcpOpCode.PHONE_LINE_STATUS:
            // The phone line number comes before its error code.
            listener.onPhoneLineStatus(this, h, in.readString(), new WtcpErrorCode(in));
            break;
        case WtcpOpCode.CALL_MAKE:
            listener.onCallMake(this, h, new WtcpCallInfo(in));
            break;
        case WtcpOpCode.CALL_PROGRESS:
            listener.onCallProgress(this, h, new WtcpCallProgress(in));
            break;
        case WtcpOpCode.CALL_OFFER:
            listener.onCallOffer(this, h, new WtcpCallOffer(in));
            break;
        case WtcpOpCode.CALL_ANSWER:
            listener.onCallAnswer(this, h, new WtcpCallAnswer(in));
            break;
        case WtcpOpCode.CALL_HANGUP:
            listener.onCallHangup(this, h, new WtcpCallHangup(in));
            break;
        case WtcpOpCode.CALL_PUSH_TO_TALK_ON:
            // Push-to-talk on and off both read the call id before the error code.
            listener.onCallPushToTalkOn(this, h, WtcInt32.valueOf(in.readInt32(), false), new WtcpErrorCode(in));
            break;
        case WtcpOpCode.CALL_PUSH_TO_TALK_OFF:
            listener.onCallPushToTalkOff(this, h, WtcInt32.valueOf(in.readInt32(), false), new WtcpErrorCode(in));
            break;
        case WtcpOpCode.CALL_DTMF:
            // DTMF branches on unsolicited rather than on error. A DTMF the proxy sends on its own
            // carries the digits, while the reply to sendCallDtmf carries only an error code.
            if (h.isUnsolicited()) {
                listener.onCallDtmf(this, h, new WtcpCallDtmf(in));
            } else {
                listener.onCallDtmf(this, h, new WtcpErrorCode(in));
            }
            break;
        default:
            // An unknown op code is logged rather than thrown, so the session goes on.
            WtcLog.warn(TAG, "Unhandled control message " + h);
            break;
        }
    }
}
