/*
 * Checks that WtcClient.connect rejects bad input by throwing before it emits any listener event,
 * and that a real connection attempt to a port with nothing listening is reported through the
 * listener. The private connect helper fixes the password, statistics and trailing arguments, so
 * each argument check changes one value at a time. The second test reads the listener's events in
 * arrival order: first the connecting notice, then the disconnect with its cause.
 */
package com.telraren.wave.thinclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.telraren.wave.thinclient.media.WtcMediaDeviceMicrophonePlatform;
import com.telraren.wave.thinclient.media.WtcMediaDeviceSpeakerPlatform;
import com.telraren.wave.thinclient.net.WtcUri;
import com.telraren.wave.thinclient.net.WtcUriPlatform;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WtcClientConnectTest
{
    private final WtcClient client = new WtcClient(new WtcMediaDeviceMicrophonePlatform(null), new WtcMediaDeviceSpeakerPlatform(null), null);
    private final WtcTestListener listener = new WtcTestListener();
    /**
     * Port 1 on loopback is never contacted here. Every call that uses this array is expected to
     * throw first, and the listener is checked for being empty afterwards.
     */
    private final WtcUri[] servers = { WtcUriPlatform.parse("wtcp://127.0.0.1:1") };

    private void connect(WtcClientListener listener, WtcUri[] servers, String username, String license, int timeout, int codec) throws Exception
    {
        // The timeout and codec are narrowed to bytes here. Both 120 and 121 fit in a byte, so the
        // rejection of 121 below comes from the client's own range check.
        client.connect(listener, new WtcConnectionStatistics(), null, 0, servers, username, "pw", (byte) timeout, (byte) codec, (byte) 2, license, null, 0, null);
    }

    @Test
    public void connectRefusesBadArguments()
    {
        assertThrows(IllegalArgumentException.class, () -> connect(null, servers, "u", "lic", 120, 1));
        assertThrows(IllegalArgumentException.class, () -> connect(listener, new WtcUri[0], "u", "lic", 120, 1));
        assertThrows(IllegalArgumentException.class, () -> connect(listener, servers, "", "lic", 120, 1));
        assertThrows(IllegalArgumentException.class, () -> connect(listener, servers, "u", "", 120, 1));
        // The timeout values 4 and 121 are rejected, while 120 passes and the call fails on the
        // codec check instead.
        assertThrows(IllegalArgumentException.class, () -> connect(listener, servers, "u", "lic", 4, 1));
        assertThrows(IllegalArgumentException.class, () -> connect(listener, servers, "u", "lic", 121, 1));
        // With every other argument valid, codec 5 raises the client's own unsupported-codec
        // exception rather than IllegalArgumentException.
        assertThrows(WtcClientException.WtcClientUnsupportedCodecException.class, () -> connect(listener, servers, "u", "lic", 120, 5));
        // the shorter overloads hand the exception on too
        assertThrows(WtcClientException.WtcClientUnsupportedCodecException.class,
                () -> client.connect(listener, new WtcConnectionStatistics(), null, 0, servers, "u", "pw", (byte) 120, (byte) 5, (byte) 2));
        assertThrows(WtcClientException.WtcClientUnsupportedCodecException.class,
                () -> client.connect(listener, new WtcConnectionStatistics(), null, 0, servers, "u", "pw", (byte) 120, (byte) 5, (byte) 2, "lic", null));
        // None of the rejected calls reached the listener.
        assertTrue(listener.events.isEmpty());
    }

    @Test
    public void connectToPortWithoutListenerEndsInProxyConnectException() throws Exception
    {
        int port;
        // Binding to port 0 with a backlog of 1 takes a free ephemeral loopback port. Closing the
        // socket at the end of the try block leaves that port known but unlistened, so the connect
        // below is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
        {
            port = socket.getLocalPort();
        }
        client.connect(listener, new WtcConnectionStatistics(), null, 0, new WtcUri[] { WtcUriPlatform.parse("wtcp://127.0.0.1:" + port) }, "u", "pw");
        assertEquals("onProxyConnecting", listener.next(WtcTestProxy.T)[0]);
        Object[] disconnected = listener.next(WtcTestProxy.T);
        assertEquals("onDisconnected", disconnected[0]);
        // The assertion message is the actual value at index 2, so a failure shows what arrived
        // instead of the proxy connect exception.
        assertTrue(String.valueOf(disconnected[2]), disconnected[2] instanceof WtcStackException.WtcStackProxyConnectException);
    }
}
