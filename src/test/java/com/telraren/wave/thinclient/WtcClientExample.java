package com.telraren.wave.thinclient;

import com.telraren.wave.thinclient.media.WtcMediaDeviceMicrophonePlatform;
import com.telraren.wave.thinclient.media.WtcMediaDeviceSpeakerPlatform;
import com.telraren.wave.thinclient.net.WtcUri;
import com.telraren.wave.thinclient.net.WtcUriPlatform;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpChannelInfoList;
import com.telraren.wave.thinclient.stubs.LocatorStandIn;
import com.telraren.wave.thinclient.stubs.ProxyStandIn;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * README's second command, left out of the default test run: mvn -B test -Dtest=WtcClientExample.
 * Starts the proxy and locator stand-ins, connects through the locator with a key exchange, logs
 * in as alice of stubs/proxy-settings.properties, activates her first channel and disconnects,
 * printing each listener event as "EVENT ...".
 */
@RunWith(RobolectricTestRunner.class)
public class WtcClientExample
{
    @Test
    public void run() throws Exception
    {
        ProxyStandIn proxy = new ProxyStandIn().start(0);
        LocatorStandIn locator = new LocatorStandIn(proxy).start(0);
        WtcTestListener listener = new WtcTestListener()
        {
            @Override
            protected boolean add(String name, Object... args)
            {
                System.out.println("EVENT " + name + Arrays.deepToString(args));
                return super.add(name, args);
            }
        };
        WtcClient client = new WtcClient(new WtcMediaDeviceMicrophonePlatform(null), new WtcMediaDeviceSpeakerPlatform(null), null);
        client.connect(listener, new WtcConnectionStatistics(), null, 1024, new WtcUri[] { WtcUriPlatform.parse(locator.getUri()) }, "alice", "alice-pw");

        WtcpChannelInfoList channels = (WtcpChannelInfoList) listener.await("onSetCredentials", 30000)[6];
        client.getChannelManager().activate(((WtcpChannelInfo) channels.firstElement()).id, true);
        listener.await("onChannelActivated", 10000);

        client.disconnect();
        listener.await("onDisconnected", 10000);
        locator.stop();
        proxy.stop();
    }
}
