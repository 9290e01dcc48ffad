package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.media.WtcMediaDeviceMicrophonePlatform;
import com.telraren.wave.thinclient.media.WtcMediaDeviceSpeakerPlatform;
import com.telraren.wave.thinclient.net.WtcUri;
import com.telraren.wave.thinclient.net.WtcUriPlatform;
import com.telraren.wave.thinclient.stubs.ProxyStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAudioRecord;

/** Base of the tests against the proxy stand-in: one is started for each test; after it, the microphone source of WtcTestAudio.speak() is cleared, the clients made here are disconnected and it is stopped. */
public abstract class WtcTestProxy
{
    protected static final long T = 20000;
    protected ProxyStandIn proxy;
    private final List<WtcClient> clients = new ArrayList<>();

    @Before
    public void startProxy() throws Exception
    {
        proxy = new ProxyStandIn().start(0);
    }

    @After
    public void stop() throws Exception
    {
        ShadowAudioRecord.clearSource();
        for (WtcClient client : clients)
            client.disconnect(false);
        proxy.stop();
    }

    protected WtcClient client()
    {
        return client(new WtcMediaDeviceSpeakerPlatform(null));
    }

    protected WtcClient client(WtcMediaDeviceSpeakerPlatform speaker)
    {
        WtcClient client = new WtcClient(new WtcMediaDeviceMicrophonePlatform(null), speaker, null);
        clients.add(client);
        return client;
    }

    /** Connects the client to the proxy as user (password user-pw), waits for the answer to its credentials and returns its channel manager. */
    protected WtcClientChannelManager logIn(WtcClient client, WtcTestListener events, String user, String profile, int codec, int sessionTimeoutSeconds) throws Exception
    {
        client.connect(events, new WtcConnectionStatistics(), null, 0, new WtcUri[] { WtcUriPlatform.parse(proxy.getUri()) }, user, user + "-pw",
                (byte) sessionTimeoutSeconds, (byte) codec, (byte) 2, WtcClient.LICENSE_DEFAULT, profile);
        events.await("onSetCredentials", T);
        return client.getChannelManager();
    }
}
