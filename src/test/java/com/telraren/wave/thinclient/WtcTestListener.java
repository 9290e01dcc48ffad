/*
 * A WtcClientListener for tests that turns each callback into an Object[] event and queues it. The
 * event holds the callback's name and then its arguments, without the client. Tests pull events
 * with next, or with await, which skips other events, and flatten them with trace to compare them
 * as strings. Overloaded callbacks are told apart by suffixes such as Raw, Digits or DigitsRaw on
 * the recorded name. onPingRequestRxTimeout is the only callback that returns something other than
 * add's result. The queue is a LinkedBlockingQueue, so callbacks from the client's threads and a
 * test thread blocked in poll can share it.
 */
package com.telraren.wave.thinclient;

import static org.junit.Assert.assertNotNull;

import com.telraren.wave.thinclient.net.WtcInetSocketAddressPlatform;
import com.telraren.wave.thinclient.net.WtcUri;
import com.telraren.wave.thinclient.protocol.headers.WtcpMediaHeader;
import com.telraren.wave.thinclient.protocol.types.*;
import com.telraren.wave.thinclient.util.WtcInt16;
import com.telraren.wave.thinclient.util.WtcInt32;
import com.telraren.wave.thinclient.util.WtcVersionString;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Records every WtcClientListener event as {name, arguments after the client...}; the boolean
 * callbacks answer false, so the raw fallbacks are recorded too.
 */
public class WtcTestListener extends WtcClientListener
{
    /**
     * Unbounded, and events stay until taken: an event no test consumes is still seen by the next
     * call to next, while await throws away the ones it skips.
     */
    public final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

    /**
     * Builds {name, args...}: for example add("onPing", 1, 2, (short) 5) queues {"onPing", 1, 2,
     * 5}. It always returns false, so each boolean callback can return its result directly.
     */
    protected boolean add(String name, Object... args)
    {
        Object[] event = new Object[args.length + 1];
        event[0] = name;
        // Arguments are shifted by one place to leave slot 0 for the name.
        System.arraycopy(args, 0, event, 1, args.length);
        events.add(event);
        return false;
    }

    /** The next event, whatever it is. */
    public Object[] next(long timeoutMs) throws InterruptedException
    {
        // poll gives null when the wait runs out, and assertNotNull turns that into a test failure
        // whose message names the wait.
        Object[] event = events.poll(timeoutMs, TimeUnit.MILLISECONDS);
        assertNotNull("no event in " + timeoutMs + " ms", event);
        return event;
    }

    /** The event's name and its arguments after op type and transaction id: channels as ids, lines as numbers, error codes as codes, maps sorted. */
    public static String trace(Object[] event)
    {
        StringBuilder trace = new StringBuilder().append(event[0]);
        // Starting at index 3 skips the name's slot and the first two arguments, which for the
        // session callbacks are op type and transaction id. An event with fewer than three
        // elements, such as {"onProxyLocating", uri}, makes copyOfRange throw, and a three-element
        // one gives just the name. Channels, lines and error codes become their id, number or
        // code, and maps become TreeMaps so their entries print in key order. For example,
        // {"onChannelActivated", o, t, channel} becomes "onChannelActivated" plus the channel's
        // session id.
        for (Object arg : Arrays.copyOfRange(event, 3, event.length))
            trace.append(' ').append(arg instanceof WtcClientChannel ? ((WtcClientChannel) arg).getIdSession()
                    : arg instanceof WtcClientPhoneLine ? ((WtcClientPhoneLine) arg).getNumber()
                    : arg instanceof WtcpErrorCode ? ((WtcpErrorCode) arg).getErrorCode() : arg instanceof Map ? new TreeMap<>((Map<?, ?>) arg) : arg);
        return trace.toString();
    }

    /** The next event of that name, skipping others. */
    public Object[] await(String name, long timeoutMs) throws InterruptedException
    {
        // The deadline is fixed once, so the total wait over all skipped events stays within
        // timeoutMs. For example, with 20000 ms and a non-matching event at 5000 ms, the next wait
        // is about 15000 ms.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true)
        {
            // Math.max keeps every wait at 1 ms or more, even past the deadline. Events already
            // queued are still examined one by one, and the failure comes from next only once the
            // queue stays empty for that millisecond.
            Object[] event = next(Math.max(1, end - System.currentTimeMillis()));
            // Non-matching events are dropped from the queue for good, so a later await cannot
            // find them.
            if (event[0].equals(name))
                return event;
        }
    }

    protected void onDisconnected(WtcClient c, WtcInetSocketAddressPlatform a, Exception e, WtcConnectionStatistics s) { add("onDisconnected", a, e, s); }
    protected void onProxyLocating(WtcClient c, WtcUri u) { add("onProxyLocating", u); }
    /**
     * The cast passes the array as one argument instead of spreading it over the varargs, so
     * event[1] is the WtcProxyInfo[] itself.
     */
    protected void onProxyLocated(WtcClient c, WtcProxyInfo[] p) { add("onProxyLocated", (Object) p); }
    protected void onProxyConnecting(WtcClient c, WtcInetSocketAddressPlatform a) { add("onProxyConnecting", a); }
    protected void onProxyConnected(WtcClient c, WtcProxyInfo p, WtcInetSocketAddressPlatform a) { add("onProxyConnected", p, a); }
    protected void onProxySecuring(WtcClient c, int k) { add("onProxySecuring", k); }
    protected void onProxySecured(WtcClient c, int k) { add("onProxySecured", k); }
    protected void onMessageReceivedMedia(WtcClient c, WtcpMediaHeader h, int n) { add("onMessageReceivedMedia", h, n); }
    protected void onSessionResume(WtcClient c, int o, int t, WtcpErrorCode e, String s) { add("onSessionResume", o, t, e, s); }
    protected void onSessionOpen(WtcClient c, int o, int t, String s, WtcInt32 time, WtcVersionString v) { add("onSessionOpen", o, t, s, time, v); }
    protected void onSessionOpenError(WtcClient c, int o, int t, WtcpErrorCode e) { add("onSessionOpenError", o, t, e); }
    protected void onSessionClose(WtcClient c, int o, int t, WtcpErrorCode e) { add("onSessionClose", o, t, e); }
    protected void onSetCredentials(WtcClient c, int o, int t, String id, byte i, WtcpProfileInfoList p, WtcpChannelInfoList ch, WtcpStringList l) { add("onSetCredentials", o, t, id, i, p, ch, l); }
    protected void onSetCredentialsError(WtcClient c, int o, int t, WtcpErrorCode e, WtcpProfileInfoList p) { add("onSetCredentialsError", o, t, e, p); }
    protected void onChannelChange(WtcClient c, int o, int t, boolean r, int ch, int id) { add("onChannelChange", o, t, r, ch, id); }
    /**
     * The object form is recorded as onChannelActivity and the form with flags and endpoint list
     * as onChannelActivityRaw; both can appear for one message, since this one returns false.
     */
    protected boolean onChannelActivity(WtcClient c, int o, int t, WtcClientChannel ch, WtcpChannelActivity a) { return add("onChannelActivity", o, t, ch, a); }
    protected void onChannelActivity(WtcClient c, int o, int t, WtcClientChannel ch, int f, WtcpEndpointInfoList l) { add("onChannelActivityRaw", o, t, ch, f, l); }
    protected void onChannelActivityError(WtcClient c, int o, int t, WtcpErrorCode e) { add("onChannelActivityError", o, t, e); }
    protected void onChannelActivated(WtcClient c, int o, int t, WtcClientChannel ch) { add("onChannelActivated", o, t, ch); }
    protected void onChannelDeactivated(WtcClient c, int o, int t, WtcClientChannel ch, WtcpErrorCode e) { add("onChannelDeactivated", o, t, ch, e); }
    protected void onChannelMuteOn(WtcClient c, int o, int t, WtcClientChannel ch) { add("onChannelMuteOn", o, t, ch); }
    protected void onChannelMuteOff(WtcClient c, int o, int t, WtcClientChannel ch, WtcpErrorCode e) { add("onChannelMuteOff", o, t, ch, e); }
    protected void onChannelTalkStarted(WtcClient c, int o, int t, WtcClientChannel ch) { add("onChannelTalkStarted", o, t, ch); }
    protected void onChannelTalkStopped(WtcClient c, int o, int t, WtcClientChannel ch, WtcpErrorCode e) { add("onChannelTalkStopped", o, t, ch, e); }
    protected void onChannelPropertiesGet(WtcClient c, int o, int t, WtcClientChannel ch, WtcpKeyValueList p) { add("onChannelPropertiesGet", o, t, ch, p); }
    protected void onChannelPropertiesGetError(WtcClient c, int o, int t, WtcClientChannel ch, WtcpErrorCode e) { add("onChannelPropertiesGetError", o, t, ch, e); }
    protected void onChannelPropertiesSet(WtcClient c, int o, int t, WtcClientChannel ch, WtcpErrorCode e) { add("onChannelPropertiesSet", o, t, ch, e); }
    protected void onEndpointLookup(WtcClient c, int o, int t, int id, short page, short pages, WtcpEndpointInfoList l) { add("onEndpointLookup", o, t, id, page, pages, l); }
    protected void onEndpointLookupError(WtcClient c, int o, int t, int id, WtcpErrorCode e) { add("onEndpointLookupError", o, t, id, e); }
    protected void onEndpointPropertiesGet(WtcClient c, int o, int t, WtcpEndpointProperties p) { add("onEndpointPropertiesGet", o, t, p); }
    protected void onEndpointPropertiesGetError(WtcClient c, int o, int t, WtcpErrorCode e) { add("onEndpointPropertiesGetError", o, t, e); }
    protected void onEndpointPropertiesSet(WtcClient c, int o, int t, WtcpErrorCode e) { add("onEndpointPropertiesSet", o, t, e); }
    protected void onEndpointPropertyFilterSet(WtcClient c, int o, int t, WtcpErrorCode e) { add("onEndpointPropertyFilterSet", o, t, e); }
    /**
     * Answers with the next ping id, for example 5 gives 6. The short cast wraps 32767 round to
     * -32768.
     */
    protected short onPingRequestRxTimeout(WtcClient c, long timeoutMs, long elapsedMs, short id) { add("onPingRequestRxTimeout", timeoutMs, elapsedMs, id); return (short) (id + 1); }
    protected void onPing(WtcClient c, int o, int t, short id) { add("onPing", o, t, id); }
    protected boolean onPhoneLineActivating(WtcClient c, int o, int t, WtcClientPhoneLine l, WtcpErrorCode e) { return add("onPhoneLineActivating", o, t, l, e); }
    protected void onPhoneLineSetActive(WtcClient c, int o, int t, WtcpErrorCode e) { add("onPhoneLineSetActive", o, t, e); }
    protected boolean onPhoneLineActivated(WtcClient c, int o, int t, WtcClientPhoneLine l) { return add("onPhoneLineActivated", o, t, l); }
    protected boolean onPhoneLineDeactivated(WtcClient c, int o, int t, WtcClientPhoneLine l, WtcpErrorCode e) { return add("onPhoneLineDeactivated", o, t, l, e); }
    protected void onPhoneLineStatus(WtcClient c, int o, int t, String n, WtcpErrorCode e) { add("onPhoneLineStatus", o, t, n, e); }
    protected boolean onCallMake(WtcClient c, int o, int t, WtcClientPhoneCall p) { return add("onCallMake", o, t, p); }
    protected boolean onCallMakeError(WtcClient c, int o, int t, byte type, WtcClientPhoneLine l, String name, String number, WtcpErrorCode e) { return add("onCallMakeError", o, t, type, l, name, number, e); }
    /**
     * The CallInfo overload of onCallMake is recorded as onCallMakeRaw, next to the onCallMake and
     * onCallMakeError events of the call-object forms.
     */
    protected void onCallMake(WtcClient c, int o, int t, WtcpCallInfo i) { add("onCallMakeRaw", o, t, i); }
    protected boolean onCallProceeding(WtcClient c, int o, int t, WtcClientPhoneCall p) { return add("onCallProceeding", o, t, p); }
    protected boolean onCallRinging(WtcClient c, int o, int t, WtcClientPhoneCall p) { return add("onCallRinging", o, t, p); }
    protected boolean onCallConnected(WtcClient c, int o, int t, WtcClientPhoneCall p) { return add("onCallConnected", o, t, p); }
    protected void onCallProgress(WtcClient c, int o, int t, WtcpCallProgress p) { add("onCallProgressRaw", o, t, p); }
    protected boolean onCallOffer(WtcClient c, int o, int t, WtcClientPhoneCall p) { return add("onCallOffer", o, t, p); }
    protected void onCallOffer(WtcClient c, int o, int t, WtcpCallOffer p) { add("onCallOfferRaw", o, t, p); }
    protected boolean onCallAnswered(WtcClient c, int o, int t, WtcClientPhoneCall p) { return add("onCallAnswered", o, t, p); }
    protected boolean onCallAnswerError(WtcClient c, int o, int t, WtcClientPhoneCall p, WtcpErrorCode e) { return add("onCallAnswerError", o, t, p, e); }
    protected void onCallAnswer(WtcClient c, int o, int t, WtcpCallAnswer a) { add("onCallAnswerRaw", o, t, a); }
    protected boolean onCallHangup(WtcClient c, int o, int t, WtcClientPhoneCall p) { return add("onCallHangup", o, t, p); }
    protected void onCallHangup(WtcClient c, int o, int t, WtcpCallHangup h) { add("onCallHangupRaw", o, t, h); }
    protected boolean onCallDtmf(WtcClient c, int o, int t, WtcClientPhoneCall p, String d, WtcpErrorCode e) { return add("onCallDtmf", o, t, p, d, e); }
    /**
     * Four onCallDtmf overloads are kept apart as onCallDtmf and onCallDtmfRaw (results with an
     * error code) and onCallDtmfDigits and onCallDtmfDigitsRaw (digits received).
     */
    protected void onCallDtmf(WtcClient c, int o, int t, WtcpErrorCode e) { add("onCallDtmfRaw", o, t, e); }
    protected boolean onCallDtmf(WtcClient c, int o, int t, WtcClientPhoneCall p, String d) { return add("onCallDtmfDigits", o, t, p, d); }
    protected void onCallDtmf(WtcClient c, int o, int t, WtcpCallDtmf d) { add("onCallDtmfDigitsRaw", o, t, d); }
    protected boolean onCallPushToTalkOn(WtcClient c, int o, int t, WtcClientPhoneCall p, WtcpErrorCode e) { return add("onCallPushToTalkOn", o, t, p, e); }
    /**
     * Even the raw push-to-talk forms return add's false, unlike the other raw callbacks, which
     * return nothing.
     */
    protected boolean onCallPushToTalkOn(WtcClient c, int o, int t, WtcInt32 id, WtcpErrorCode e) { return add("onCallPushToTalkOnRaw", o, t, id, e); }
    protected boolean onCallPushToTalkOff(WtcClient c, int o, int t, WtcClientPhoneCall p, WtcpErrorCode e) { return add("onCallPushToTalkOff", o, t, p, e); }
    protected boolean onCallPushToTalkOff(WtcClient c, int o, int t, WtcInt32 id, WtcpErrorCode e) { return add("onCallPushToTalkOffRaw", o, t, id, e); }
    protected void onAddressBook(WtcClient c, int o, int t, WtcInt16 n, WtcpErrorCode e, WtcpAddressBookInfoList l) { add("onAddressBook", o, t, n, e, l); }
}
