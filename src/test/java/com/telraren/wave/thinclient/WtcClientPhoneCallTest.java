/*
 * Tests phone lines and calls with two clients, alice and bob, that log in through WtcTestProxy.
 * Bob's client is built with a recording speaker, so the audio that reaches him can be checked.
 * The local logIn can also activate phone lines and waits for that reply. The next helper turns
 * the following events into one ordered trace string, so a missing, extra or reordered event fails
 * the comparison. connectCall drives a full call setup and is shared by the DTMF, push-to-talk and
 * hangup tests, which start from a connected call.
 */
package com.telraren.wave.thinclient;

import static com.telraren.wave.thinclient.WtcTestListener.trace;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpCallType;
import com.telraren.wave.thinclient.protocol.types.WtcpErrorCode;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Phone lines and calls between two clients (alice, bob) through the proxy stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WtcClientPhoneCallTest extends WtcTestProxy
{
    /**
     * Frames played on bob's speaker are queued in played, and the push-to-talk test polls that
     * queue.
     */
    private final WtcTestAudio.Speaker bobSpeaker = new WtcTestAudio.Speaker();
    private final WtcClient alice = client(), bob = client(bobSpeaker);
    private final WtcTestListener aliceEvents = new WtcTestListener(), bobEvents = new WtcTestListener();

    private void logIn(WtcClient client, WtcTestListener events, String user, String... lines) throws Exception
    {
        logIn(client, events, user, null, 1, 120);
        // Phone lines are activated only when some are given, and the set-active reply is awaited
        // so later events start after it.
        if (lines.length > 0)
        {
            client.phoneLinesSetActive(lines);
            events.await("onPhoneLineSetActive", T);
        }
    }

    /**
     * Each of the count events is awaited for up to T, then joined with ", ". For example, count 2
     * gives "first, second".
     */
    private static String next(WtcTestListener events, int count) throws Exception
    {
        StringBuilder trace = new StringBuilder();
        for (int i = 0; i < count; i++)
            trace.append(i == 0 ? "" : ", ").append(trace(events.next(T)));
        return trace.toString();
    }

    @Test
    public void setActiveReportsEachLineActivatedDeactivatedOrUnknown() throws Exception
    {
        logIn(alice, aliceEvents, "alice");
        alice.phoneLinesSetActive(new String[] { "5551001", "5559999" });
        assertEquals("onPhoneLineSetActive 0, onPhoneLineActivating 5551001 0, onPhoneLineActivated 5551001, onPhoneLineStatus 5551001 0, "
                + "onPhoneLineStatus 5551002 1, onPhoneLineStatus 5559999 5", next(aliceEvents, 6));
        alice.phoneLinesSetActive(new String[] { "5551002" });
        // Setting only 5551002 deactivates 5551001 before 5551002 is reported as activated.
        assertEquals("onPhoneLineSetActive 0, onPhoneLineActivating 5551002 0, onPhoneLineDeactivated 5551001 1, onPhoneLineStatus 5551001 1, "
                + "onPhoneLineActivated 5551002, onPhoneLineStatus 5551002 0", next(aliceEvents, 6));
    }

    /** alice (line 5551001) calls bob (line 5551003): progress to her, an offer to him; his answer connects her. Returns her call. */
    private WtcClientPhoneCall connectCall() throws Exception
    {
        logIn(alice, aliceEvents, "alice", "5551001");
        logIn(bob, bobEvents, "bob", "5551003");
        // The arguments are the call type, alice's line, the number called and the display name
        // for the callee.
        alice.callMake(WtcpCallType.ENDPOINT, "5551001", "5551003", "Bob");
        WtcClientPhoneCall call = (WtcClientPhoneCall) aliceEvents.await("onCallMake", T)[3];
        assertTrue(call.getIsOutgoingCall());
        assertEquals("Bob 5551003 5551001", call.getRemoteName() + " " + call.getRemoteNumber() + " " + call.getPhoneLine().getNumber());
        assertEquals(call, aliceEvents.await("onCallProceeding", T)[3]);
        assertEquals(call, aliceEvents.await("onCallRinging", T)[3]);
        WtcClientPhoneCall offered = (WtcClientPhoneCall) bobEvents.await("onCallOffer", T)[3];
        // Both sides share one call id, and bob uses that id to answer.
        assertEquals(call.getCallId(), offered.getCallId());
        assertEquals(WtcpCallType.ENDPOINT, offered.getCallType());
        // Bob sees alice's display name from the proxy's data, not the name alice passed to
        // callMake.
        assertEquals("Alice Adams 5551001 5551003", offered.getRemoteName() + " " + offered.getRemoteNumber() + " " + offered.getPhoneLine().getNumber());
        bob.callAnswer(offered.getCallId());
        assertEquals(offered, bobEvents.await("onCallAnswered", T)[3]);
        assertEquals(call, aliceEvents.await("onCallConnected", T)[3]);
        return call;
    }

    @Test
    public void callMakeRingsTheCalleeWhoseAnswerConnectsTheCaller() throws Exception
    {
        // After setup, alice's call manager tracks the returned call as the connected one.
        assertEquals(connectCall(), alice.getPhoneCallManager().getConnectedPhoneCall());
    }

    @Test
    public void callMakeToANumberNobodyHasIsAnError() throws Exception
    {
        logIn(alice, aliceEvents, "alice", "5551001");
        alice.callMake(WtcpCallType.ENDPOINT, "5551001", "5550000", "Nobody");
        // The trace ends with error code 5 for the number nobody holds. Afterwards no call is left
        // in progress on alice's side.
        assertEquals("onCallMakeError 1 5551001 Nobody 5550000 5", trace(aliceEvents.await("onCallMakeError", T)));
        assertFalse(alice.getPhoneCallManager().getIsCallInProgressOrConnected());
    }

    @Test
    public void dtmfIsAnsweredToTheSenderAndReachesThePeer() throws Exception
    {
        WtcClientPhoneCall call = connectCall();
        alice.callDtmf(call.getCallId(), "12#");
        // Indexes 3 to 5 of alice's event hold the call, the digits and the result code. Bob's
        // event carries the same call and digits.
        assertEquals(Arrays.asList(call, "12#", WtcpErrorCode.OK), Arrays.asList(aliceEvents.await("onCallDtmf", T)).subList(3, 6));
        assertEquals(Arrays.asList(call, "12#"), Arrays.asList(bobEvents.await("onCallDtmfDigits", T)).subList(3, 5));
    }

    @Test
    public void pushToTalkSendsTheMicrophoneToThePeersSpeaker() throws Exception
    {
        WtcTestAudio.speak();
        WtcClientPhoneCall call = connectCall();
        // Bob's speaker is checked below for received audio, so its ignore-rx setting is cleared
        // before alice talks.
        bob.getSpeaker().setIgnoreRx(false);
        alice.callPushToTalk(call.getCallId(), true);
        assertEquals(Arrays.asList(call, WtcpErrorCode.OK), Arrays.asList(aliceEvents.await("onCallPushToTalkOn", T)).subList(3, 5));
        // The microphone is opened only after push-to-talk is confirmed as on.
        alice.getMicrophone().open(null);
        // The size of the media message bob receives, at index 2, is expected to be twice FRAME's
        // length.
        assertEquals(2 * WtcTestAudio.FRAME.length, bobEvents.await("onMessageReceivedMedia", T)[2]);
        // The poll waits up to T milliseconds. A null result, or a frame that differs from FRAME,
        // fails the test.
        assertTrue(Arrays.equals(WtcTestAudio.FRAME, bobSpeaker.played.poll(T, TimeUnit.MILLISECONDS)));
        alice.callPushToTalk(call.getCallId(), false);
        assertEquals(call, aliceEvents.await("onCallPushToTalkOff", T)[3]);
        alice.getMicrophone().close(false, null);
    }

    @Test
    public void hangupByOneSideReachesTheOtherAndClearsBoth() throws Exception
    {
        WtcClientPhoneCall call = connectCall();
        // Bob hangs up. Both sides get onCallHangup for the same call, and neither call manager
        // keeps a call afterwards.
        bob.callHangup(call.getCallId());
        assertEquals(call, bobEvents.await("onCallHangup", T)[3]);
        assertEquals(call, aliceEvents.await("onCallHangup", T)[3]);
        assertFalse(alice.getPhoneCallManager().getIsCallInProgressOrConnected());
        assertFalse(bob.getPhoneCallManager().getIsCallInProgressOrConnected());
    }
}
