package com.telraren.wave.thinclient;

import static org.junit.Assert.*;

import com.telraren.wave.thinclient.net.WtcUri;
import com.telraren.wave.thinclient.net.WtcUriPlatform;
import com.telraren.wave.thinclient.stubs.LocatorStandIn;
import com.telraren.wave.thinclient.util.WtcVersionString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WtcUpdateTest extends WtcTestProxy
{
    @Test
    public void checksTheLocatedProxysVersionUrl() throws Exception
    {
        LocatorStandIn locator = new LocatorStandIn(proxy).start(0);
        try
        {
            WtcTestListener listener = new WtcTestListener();
            client().connect(listener, new WtcConnectionStatistics(), null, 0, new WtcUri[] { WtcUriPlatform.parse(locator.getUri()) }, "alice", "alice-pw");
            // Index 1 of the event is the callback's first argument, the WtcProxyInfo array, and
            // its first entry is used.
            WtcProxyInfo proxyInfo = ((WtcProxyInfo[]) listener.await("onProxyLocated", T)[1])[0];

            // the settings name package "wtc" at 1.2.4, not forced
            WtcUpdate update = WtcUpdate.checkForUpdate(proxyInfo, "wtc", new WtcVersionString("1.2.3"));
            assertEquals("{updateAvailable=true,updateRequired=false,updateVersion=1.2.4,updateUri=\"http://127.0.0.1/wtc.apk\"}", update.toString());

            proxy.settings.raw.setProperty("update.wtc.force", "Y");
            update = WtcUpdate.checkForUpdate(proxyInfo, "wtc", new WtcVersionString("1.3.0"));
            // With force set, installed 1.3.0 is reported both available and required, though it
            // differs from the listed 1.2.4 by being higher.
            assertTrue(update.isRequired() && update.isAvailable());
            update = WtcUpdate.checkForUpdate(proxyInfo, "wtc", new WtcVersionString("1.2.4"));
            // An installed version equal to the listed 1.2.4 gives neither, even when forced.
            assertFalse(update.isRequired() || update.isAvailable());

            WtcUpdate.WtcUpdateErrorException e = assertThrows(WtcUpdate.WtcUpdateErrorException.class,
                    () -> WtcUpdate.checkForUpdate(proxyInfo, "other", new WtcVersionString("1.2.4")));
            // An unknown package name is an exception carrying the locator's code, not an update
            // with both flags false.
            assertEquals(WtcLocatorErrorCodes.UNKNOWN_PACKAGE_CODE, e.errorCode);
        }
        finally
        {
            locator.stop();
        }
    }
}
