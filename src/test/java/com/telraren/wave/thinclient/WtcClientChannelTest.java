/*
 * Drives WtcClientChannelManager end to end against the proxy from WtcTestProxy and checks the
 * events each WtcTestListener records. Each test logs in one or two clients and issues channel
 * requests. It then reads events in order with next, or skips ahead with await, both bounded by T,
 * and compares each event's trace text. The audio tests put alice and bob on channel 1, have alice
 * talk and open her microphone, and check bob's media events and what his speaker played.
 */
package com.telraren.wave.thinclient;

import static com.telraren.wave.thinclient.WtcClientChannelManager.ChannelOperationType.ABSOLUTE;
import static com.telraren.wave.thinclient.WtcClientChannelManager.ChannelOperationType.OFF;
import static com.telraren.wave.thinclient.WtcClientChannelManager.ChannelOperationType.ON;
import static com.telraren.wave.thinclient.WtcTestAudio.FRAME;
import static com.telraren.wave.thinclient.WtcTestListener.trace;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telraren.wave.thinclient.protocol.types.WtcpChannelActivity;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelIdList;
import com.telraren.wave.thinclient.util.WtcInt32;

import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/** Channel jobs through WtcClientChannelManager against the proxy stand-in; audio between alice and bob. */
@RunWith(RobolectricTestRunner.class)
public class WtcClientChannelTest extends WtcTestProxy
{
    /**
     * Counter from WtcTestAudio.speak(); the mute test polls it until it reaches 10 before
     * unmuting.
     */
    private final AtomicInteger framesRecorded = WtcTestAudio.speak();
    private final WtcTestAudio.Speaker bobSpeaker = new WtcTestAudio.Speaker();
    private final WtcClient alice = client(), bob = client(bobSpeaker);
    private final WtcTestListener aliceEvents = new WtcTestListener(), bobEvents = new WtcTestListener();

    private static WtcpChannelIdList ids(int... ids)
    {
        WtcpChannelIdList list = new WtcpChannelIdList();
        for (int id : ids)
            list.addElement(WtcInt32.valueOf(id, true));
        return list;
    }

    /** The next events, in any order, all answering the request of that transaction id. */
    private static TreeSet<String> next(WtcTestListener events, Integer transactionId, int count) throws Exception
    {
        // The TreeSet sorts the traces, so events arriving in any order still match the expected
        // set; duplicate traces would collapse into one.
        TreeSet<String> traces = new TreeSet<>();
        for (int i = 0; i < count; i++)
        {
            Object[] event = events.next(T);
            // Event slot 2 holds the transaction id; every event counted must answer the same
            // request.
            assertEquals(transactionId, event[2]);
            traces.add(trace(event));
        }
        return traces;
    }

    private String active()
    {
        // A sorted copy of the first proxy session's active channels, so the text is stable, e.g.
        // [1, 2].
        return new TreeSet<>(proxy.sessions.get(0).activeChannels).toString();
    }

    private static TreeSet<String> set(String... traces)
    {
        return new TreeSet<>(Arrays.asList(traces));
    }

    @Test
    public void activateAnswersPerChannelThenAutoMutesTheActivated() throws Exception
    {
        WtcClientChannelManager channels = logIn(alice, aliceEvents, "alice", null, 1, 120);
        // Set before activating, so the activated channel is muted, which adds the onChannelMuteOn
        // event after the activation answers.
        channels.AUTO_MUTE_CHANNELS = true;
        // With channel 2 removed from the dispatch profile, its activation fails, traced with 5 as
        // its last number.
        proxy.settings.profiles.get("dispatch").channels.remove(Integer.valueOf(2));
        // Two answers, one per requested channel, both carry the transaction id that activate
        // returned.
        assertEquals(set("onChannelActivated 1", "onChannelDeactivated 2 5"), next(aliceEvents, channels.activate(ids(1, 2), ON), 2));
        assertEquals("onChannelMuteOn 1", trace(aliceEvents.next(T)));
    }

    @Test
    public void propertiesComeFromTheSettingsAndAreSetButNotForAnUnknownChannel() throws Exception
    {
        WtcClientChannelManager channels = logIn(alice, aliceEvents, "alice", null, 1, 120);
        WtcInt32 fire = WtcInt32.valueOf(1, true), police = WtcInt32.valueOf(3, true);
        // A set on a known channel answers with 0 as its last number.
        channels.setChannelProperty(fire, "shift", "night");
        assertEquals("onChannelPropertiesSet 1 0", trace(aliceEvents.next(T)));
        // Passing null names returns both the color from the settings and the shift that was just
        // set.
        channels.getChannelProperties(fire, (String[]) null);
        assertEquals("onChannelPropertiesGet 1 {color=red, shift=night}", trace(aliceEvents.next(T)));
        // Channel 3 is unknown to this login, so both the get and the set report a null channel
        // and 5.
        channels.getChannelProperty(police, "color");
        assertEquals("onChannelPropertiesGetError null 5", trace(aliceEvents.next(T)));
        channels.setChannelProperty(police, "color", "black");
        assertEquals("onChannelPropertiesSet null 5", trace(aliceEvents.next(T)));
    }

    @Test
    public void activityTellsFlagsActiveCountAndTalkerOrAnErrorForAnUnknownChannel() throws Exception
    {
        // Logged in with the field profile, where channel 3 can be activated and talked on.
        WtcClientChannelManager channels = logIn(alice, aliceEvents, "alice", "field", 1, 120);
        channels.activate(3, true);
        aliceEvents.await("onChannelActivated", T);
        channels.talk(3, true);
        aliceEvents.await("onChannelTalkStarted", T);
        // The activity lists alice as the one endpoint talking, with the channel's flags and an
        // endpoint count of 1.
        channels.getChannelActivity(3);
        assertEquals("onChannelActivity 3 {channelId=3,channelFlags=1,endpointCount=1,activityEndpoints=[{id=\"EP1001\", flags=0, name=\"Alice Adams\"}]}",
                trace(aliceEvents.next(T)));
        channels.getChannelActivity(1);
        assertEquals("onChannelActivityError 5", trace(aliceEvents.await("onChannelActivityError", T)));
    }

    @Test
    public void channelsAddedAndRemovedByTheProxyChangeTheTable() throws Exception
    {
        WtcClientChannelManager channels = logIn(alice, aliceEvents, "alice", null, 1, 120);
        channels.AUTO_MUTE_CHANNELS = true;
        // The proxy pushes channel 7 into the dispatch profile; the change event comes first, then
        // the auto mute.
        proxy.channels.addChannel("dispatch", 7, "Rescue");
        assertEquals("onChannelChange false 1 7", trace(aliceEvents.next(T)));
        assertEquals("onChannelMuteOn 7", trace(aliceEvents.next(T)));
        // The table names an added channel from its id, not from the name given to the proxy.
        assertEquals("channelId7", channels.getChannel(7).getName());
        proxy.channels.removeChannel("dispatch", 1);
        assertEquals("onChannelChange false 2 1", trace(aliceEvents.next(T)));
        assertNull(channels.getChannel(1));
    }

    /** alice and bob log in with the codec and activate channel 1; bob's speaker plays what he receives. */
    private void bothOnChannel1(int codec) throws Exception
    {
        // Each activation is awaited before the next step, so both sessions are on channel 1
        // before anyone talks.
        logIn(alice, aliceEvents, "alice", null, codec, 120);
        logIn(bob, bobEvents, "bob", null, codec, 120);
        alice.getChannelManager().activate(1, true);
        aliceEvents.await("onChannelActivated", T);
        bob.getChannelManager().activate(1, true);
        bobEvents.await("onChannelActivated", T);
        bob.getSpeaker().setIgnoreRx(false);
    }

    /** alice talks on channel 1 with the codec; returns the first audio bob's speaker decoded and checks its media length. */
    private short[] talkToBob(int codec, int mediaLength) throws Exception
    {
        bothOnChannel1(codec);
        WtcClientChannelManager a = alice.getChannelManager(), b = bob.getChannelManager();
        a.talk(1, true);
        aliceEvents.await("onChannelTalkStarted", T);
        // bob learns of alice's talk through an activity event whose endpoint list, in event slot
        // 4, names her.
        assertEquals("[{id=\"EP1001\", flags=0, name=\"Alice Adams\"}]", ((WtcpChannelActivity) bobEvents.await("onChannelActivity", T)[4]).activityEndpoints.toString());
        // bob asks to talk while alice holds the channel, and his request stops with 6.
        b.talk(1, true);
        assertEquals("onChannelTalkStopped 1 6", trace(bobEvents.await("onChannelTalkStopped", T)));
        alice.getMicrophone().open(null);
        // Slot 2 of the media event is its length, e.g. 2 bytes per sample with the raw copy
        // codec, or 33 with codec 10.
        assertEquals(mediaLength, bobEvents.await("onMessageReceivedMedia", T)[2]);
        // already recording: reported open at once, the recording goes on
        assertTrue(alice.getMicrophone().open(null));
        short[] played = bobSpeaker.played.poll(T, TimeUnit.MILLISECONDS);
        a.talk(1, false);
        assertEquals("onChannelTalkStopped 1 0", trace(aliceEvents.await("onChannelTalkStopped", T)));
        alice.getMicrophone().close(false, null);
        // The empty endpoint list shows the channel is free again once talk and microphone have
        // stopped.
        assertEquals("[]", ((WtcpChannelActivity) bobEvents.await("onChannelActivity", T)[4]).activityEndpoints.toString());
        return played;
    }

    @Test
    public void talkOnRawCopyCodecReachesTheOtherSessionsSpeaker() throws Exception
    {
        // Raw copy sends 2 bytes per sample, so one frame of FRAME.length samples arrives
        // unchanged.
        short[] played = talkToBob(1, 2 * FRAME.length);
        assertEquals(FRAME.length, played.length);
        assertTrue(Arrays.equals(FRAME, played));
    }

    @Test
    public void talkOnGsmCodecReachesTheOtherSessionsSpeaker() throws Exception
    {
        // This codec's output cannot be compared with FRAME sample by sample, so only the length
        // and a peak above 1000 are checked.
        short[] played = talkToBob(10, 33);
        assertEquals(FRAME.length, played.length);
        int peak = 0;
        for (short sample : played)
            peak = Math.max(peak, Math.abs(sample));
        assertTrue("peak " + peak, peak > 1000);
    }

    @Test
    public void talkOnRawCopyCodecSendsTwoBytesForEverySampleOfAFullRead() throws Exception
    {
        final AtomicInteger samples = new AtomicInteger(), reads = new AtomicInteger();
        final CountDownLatch done = new CountDownLatch(1);
        // Replaces the recorder's input so each read returns exactly length samples, which lets
        // the test count everything recorded.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
        {
            public int readInShortArray(short[] audio, int offset, int length, boolean blocking)
            {
                // fills every read whole, as a device's blocking read does; four reads, then the end
                if (reads.incrementAndGet() > 4)
                {
                    // Returning 0 after four full reads ends the recording; the latch tells the
                    // test that every sample is counted.
                    done.countDown();
                    return 0;
                }
                for (int i = 0; i < length; i++)
                    audio[offset + i] = FRAME[i % FRAME.length];
                samples.addAndGet(length);
                return length;
            }
        });
        bothOnChannel1(1);
        alice.getChannelManager().talk(1, true);
        aliceEvents.await("onChannelTalkStarted", T);
        bobEvents.await("onChannelActivity", T);
        alice.getMicrophone().open(null);
        assertTrue(done.await(T, TimeUnit.MILLISECONDS));
        alice.getChannelManager().talk(1, false);
        int received = 0;
        // Sums media lengths until bob sees an activity event with no endpoints, which marks the
        // end of alice's talk.
        for (Object[] event; !(event = bobEvents.next(T))[0].equals("onChannelActivity")
                || ((WtcpChannelActivity) event[4]).activityEndpoints.size() > 0; )
            if (event[0].equals("onMessageReceivedMedia"))
                received += (Integer) event[2];
        // Each recorded sample must arrive as two bytes, e.g. four reads of n samples give 8n
        // bytes.
        assertEquals(2 * samples.get(), received);
    }

    @Test
    public void aSpeakerWrittenToRightAfterACloseKeepsItsNewPlayer() throws Exception
    {
        final CountDownLatch reopened = new CountDownLatch(1);
        final Thread[] first = new Thread[1];
        // Forces the order in which players dequeue: the first player thread is remembered and
        // later ones join it. The first player blocks after its take until the speaker has been
        // reopened.
        WtcTestAudio.Speaker speaker = new WtcTestAudio.Speaker()
        {
            protected int dequeueDecoded(short[] buffer) throws InterruptedException
            {
                if (first[0] == null)
                    first[0] = Thread.currentThread();
                else
                    first[0].join(); // the new player takes audio once the first has stopped
                int count = super.dequeueDecoded(buffer);
                // the first player stops, as a device's may, only after the speaker is open again
                if (Thread.currentThread() == first[0])
                    try
                    {
                        // Keeps the first player running across the close and the second write,
                        // which is the race under test.
                        reopened.await();
                    }
                    catch (InterruptedException e)
                    {
                        // When interrupted, it still waits for the reopen before rethrowing, so
                        // the first player cannot end early.
                        reopened.await();
                        throw e;
                    }
                return count;
            }
        };
        speaker.setIgnoreRx(false);
        byte[] frame = new byte[2 * FRAME.length];
        speaker.write(frame, 0, frame.length);
        speaker.played.poll(T, TimeUnit.MILLISECONDS);
        speaker.close(false);
        // Writing right after close opens the speaker again with a new player while the old one is
        // still blocked.
        speaker.write(frame, 0, frame.length);
        reopened.countDown();
        assertNotNull(speaker.played.poll(T, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aSessionGetsNoAudioFromAChannelItMuted() throws Exception
    {
        bothOnChannel1(1);
        WtcClientChannelManager a = alice.getChannelManager(), b = bob.getChannelManager();
        b.mute(1, true);
        assertEquals("onChannelMuteOn 1", trace(bobEvents.await("onChannelMuteOn", T)));
        a.talk(1, true);
        aliceEvents.await("onChannelTalkStarted", T);
        alice.getMicrophone().open(null);
        // Waits up to T for alice to record 10 frames, so audio was sent while bob was muted.
        for (long end = System.currentTimeMillis() + T; framesRecorded.get() < 10; Thread.sleep(10))
            assertTrue(System.currentTimeMillis() < end);
        b.mute(1, false);
        // No media may arrive before the unmute is confirmed; after it, media must arrive.
        for (Object[] event; !(event = bobEvents.next(T))[0].equals("onChannelMuteOff"); )
            assertNotEquals("onMessageReceivedMedia", event[0]);
        bobEvents.await("onMessageReceivedMedia", T);
    }

    @Test
    public void onAddsToOffTakesFromAndAbsoluteReplacesTheActiveSet() throws Exception
    {
        WtcClientChannelManager channels = logIn(alice, aliceEvents, "alice", null, 1, 120);
        // Each step checks both the events and the proxy's view: ON adds, OFF removes, and
        // ABSOLUTE makes the set exactly the listed ids.
        assertEquals(set("onChannelActivated 1"), next(aliceEvents, channels.activate(ids(1), ON), 1));
        assertEquals("[1]", active());
        assertEquals(set("onChannelActivated 2"), next(aliceEvents, channels.activate(ids(2), ON), 1));
        assertEquals("[1, 2]", active());
        assertEquals(set("onChannelDeactivated 1 0"), next(aliceEvents, channels.activate(ids(1), OFF), 1));
        assertEquals("[2]", active());
        // ABSOLUTE with [1] over [2] activates 1 and deactivates 2 in one transaction.
        assertEquals(set("onChannelActivated 1", "onChannelDeactivated 2 0"), next(aliceEvents, channels.activate(ids(1), ABSOLUTE), 2));
        assertEquals("[1]", active());
        assertEquals(set("onChannelDeactivated 1 0"), next(aliceEvents, channels.activate(ids(), OFF), 1));
        assertEquals("[]", active());
    }

    @Test
    public void aTalkResponseSupersededByALaterTalkRequestIsIgnored() throws Exception
    {
        final Integer[] talk = new Integer[2];
        WtcTestListener events = new WtcTestListener()
        {
            protected void onChannelActivated(WtcClient c, int o, int t, WtcClientChannel ch)
            {
                // on the thread that handles replies, so both requests go out before the first reply is handled
                talk[0] = c.getChannelManager().talk(1, true);
                talk[1] = c.getChannelManager().talk(1, false);
            }
        };
        logIn(alice, events, "alice", null, 1, 120).activate(1, true);
        Object[] stopped = events.next(T);
        assertEquals("onChannelTalkStopped 1 0", trace(stopped));
        // The first event read must be the stop that answers the later request, carrying its
        // transaction id.
        assertEquals(talk[1], stopped[2]);
    }
}
