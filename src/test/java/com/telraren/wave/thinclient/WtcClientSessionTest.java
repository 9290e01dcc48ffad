/*
 * Connects a single client as alice, either straight to the proxy or through a locator with a key
 * exchange, and then logs in. The logIn helper waits for the connection stages in order and
 * returns whatever event follows the session opening. assertLoggedIn compares the channels in that
 * credentials event with the client's channel manager, using one sorted id-to-name form for both.
 * Further tests cover a wrong password, switching profile, connecting again while connected, and
 * the cleanup after disconnect.
 */
package com.telraren.wave.thinclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telraren.wave.thinclient.net.WtcUri;
import com.telraren.wave.thinclient.net.WtcUriPlatform;
import com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpErrorCodes;
import com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpOpType;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpErrorCode;
import com.telraren.wave.thinclient.protocol.types.WtcpProfileInfoList;
import com.telraren.wave.thinclient.stubs.LocatorStandIn;

import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Connect, log in, switch profile and disconnect against the proxy and locator stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class WtcClientSessionTest extends WtcTestProxy
{
    private final WtcClient client = client();
    private final WtcTestListener listener = new WtcTestListener();

    /** Connects as alice and returns the event that answers her credentials. */
    private Object[] logIn(String uri, int kexSize, String password) throws Exception
    {
        // A kexSize of 0 is used for the direct proxy connection, and 1024 for the locator path
        // with key exchange.
        client.connect(listener, new WtcConnectionStatistics(), null, kexSize, new WtcUri[] { WtcUriPlatform.parse(uri) }, "alice", password);
        listener.await("onProxyConnected", T);
        // onProxySecured reports the key exchange size at index 1, and this holds even when it is
        // 0.
        assertEquals(kexSize, listener.await("onProxySecured", T)[1]);
        listener.await("onSessionOpen", T);
        // The next event is returned unchecked, so callers can inspect either onSetCredentials or
        // onSetCredentialsError.
        return listener.next(T);
    }

    /** {id=name} of the WtcpChannelInfos or WtcClientChannels. */
    private static Map<Integer, String> channels(Enumeration<?> channels)
    {
        // A TreeMap sorts by channel id, so the string form is stable, for example "{1=Fire,
        // 2=Medic}". A client channel is keyed by its session id value.
        Map<Integer, String> result = new TreeMap<>();
        while (channels.hasMoreElements())
        {
            Object c = channels.nextElement();
            if (c instanceof WtcpChannelInfo)
                result.put(((WtcpChannelInfo) c).id, ((WtcpChannelInfo) c).name);
            else
                result.put(((WtcClientChannel) c).getIdSession().value, ((WtcClientChannel) c).getName());
        }
        return result;
    }

    private void assertLoggedIn(Object[] credentials, String expectedChannels)
    {
        assertEquals("onSetCredentials", credentials[0]);
        assertEquals(expectedChannels, channels(((WtcpChannelInfoList) credentials[6]).elements()).toString());
        // Both the channel list in the event and the client's channel manager must match the
        // expected channels.
        assertEquals(expectedChannels, channels(client.getChannelManager().getChannels()).toString());
    }

    @Test
    public void logsInDirectlyWithoutKeyExchange() throws Exception
    {
        assertLoggedIn(logIn(proxy.getUri(), 0, "alice-pw"), "{1=Fire, 2=Medic}");
    }

    @Test
    public void logsInThroughLocatorWithKeyExchange() throws Exception
    {
        // The locator binds to an ephemeral port and is stopped in the finally block even if the
        // assertion fails.
        LocatorStandIn locator = new LocatorStandIn(proxy).start(0);
        try
        {
            assertLoggedIn(logIn(locator.getUri(), 1024, "alice-pw"), "{1=Fire, 2=Medic}");
        }
        finally
        {
            locator.stop();
        }
    }

    @Test
    public void wrongPasswordGetsCredentialsErrorWithProfiles() throws Exception
    {
        Object[] error = logIn(proxy.getUri(), 0, "wrong");
        assertEquals("onSetCredentialsError", error[0]);
        assertEquals(WtcpErrorCodes.INVALID_CREDENTIALS, ((WtcpErrorCode) error[3]).getErrorCode());
        // The credentials error also carries alice's profile list, which holds 2 profiles.
        assertEquals(2, ((WtcpProfileInfoList) error[4]).size());
    }

    @Test
    public void setProfileSwitchesToThatProfilesChannels() throws Exception
    {
        logIn(proxy.getUri(), 0, "alice-pw");
        client.setProfile("field");
        Object[] credentials = listener.await("onSetCredentials", T);
        // Switching to the "field" profile triggers a new onSetCredentials event, with byte value
        // 1 at index 4 and channels 2 and 3 in the list.
        assertEquals((byte) 1, credentials[4]);
        assertLoggedIn(credentials, "{2=Medic, 3=Police}");
    }

    @Test
    public void connectingAgainWhileASessionIsOpenKeepsTheNewConnection() throws Exception
    {
        logIn(proxy.getUri(), 0, "alice-pw");
        WtcTestListener second = new WtcTestListener();
        // The second connect uses a fresh listener, so its events are read separately from the
        // first session's events.
        client.connect(second, new WtcConnectionStatistics(), null, 0, new WtcUri[] { WtcUriPlatform.parse(proxy.getUri()) }, "alice", "alice-pw");
        assertLoggedIn(second.await("onSetCredentials", T), "{1=Fire, 2=Medic}");
        // the first session's stack has ended; the new connection still answers
        for (long end = System.currentTimeMillis() + T; proxy.sessions.size() > 1 && System.currentTimeMillis() < end; )
            Thread.sleep(10);
        // The profile switch is answered on the second listener, which shows the client now talks
        // over the new connection.
        client.setProfile("field");
        assertLoggedIn(second.await("onSetCredentials", T), "{2=Medic, 3=Police}");
    }

    @Test
    public void disconnectClosesSessionThenDisconnectsAndClears() throws Exception
    {
        logIn(proxy.getUri(), 0, "alice-pw");
        client.disconnect();
        // Disconnecting first yields a session close response, then onDisconnected with a session
        // close exception as its cause.
        Object[] close = listener.next(T);
        assertEquals("onSessionClose", close[0]);
        assertEquals(WtcpOpType.RESPONSE, close[1]);
        Object[] disconnected = listener.next(T);
        assertEquals("onDisconnected", disconnected[0]);
        assertTrue(disconnected[2] instanceof WtcStackException.WtcStackSessionCloseException);
        // The phone line manager is cleared after onDisconnected, so the test polls for up to T
        // milliseconds before checking that it is null.
        for (long end = System.currentTimeMillis() + T; client.getPhoneLineManager() != null && System.currentTimeMillis() < end; )
            Thread.sleep(10);
        assertNull(client.getPhoneLineManager());
        assertNull(client.getSessionId());
        // The session id is gone and the channel manager's list is empty.
        assertTrue(channels(client.getChannelManager().getChannels()).isEmpty());
    }
}
