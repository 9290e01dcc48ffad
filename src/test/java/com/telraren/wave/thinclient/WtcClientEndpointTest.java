/*
 * Runs each test against the proxy from WtcTestProxy, with one client logged in as alice and
 * events read by name through WtcTestListener. The logIn helper returns the proxy's first session,
 * so a test can change server-side behaviour through it, such as stopping pings or stopping
 * replies. Callback arguments are picked by position in the event array. Lookup results are
 * flattened by lookup() into a compact string, and the expected ids, flags and address book
 * entries come from the proxy's configured data.
 */
package com.telraren.wave.thinclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpErrorCodes;
import com.telraren.wave.thinclient.protocol.WtcpConstants.WtcpOpType;
import com.telraren.wave.thinclient.protocol.types.WtcpAddressBookInfoList;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointInfo;
import com.telraren.wave.thinclient.protocol.types.WtcpEndpointProperties;
import com.telraren.wave.thinclient.protocol.types.WtcpErrorCode;
import com.telraren.wave.thinclient.protocol.types.WtcpKeyValueList;
import com.telraren.wave.thinclient.stubs.ProxySession;
import com.telraren.wave.thinclient.util.WtcInt16;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Endpoint lookup and properties, the address book and keep-alive pings against the proxy stand-in, as alice. */
@RunWith(RobolectricTestRunner.class)
public class WtcClientEndpointTest extends WtcTestProxy
{
    private final WtcClient client = client();
    private final WtcTestListener listener = new WtcTestListener();

    /**
     * The session timeout is passed through to the login. The ping test uses 5 seconds so pings
     * happen within the wait limit T, and the other tests use 120.
     */
    private ProxySession logIn(int sessionTimeoutSeconds) throws Exception
    {
        logIn(client, listener, "alice", null, 1, sessionTimeoutSeconds);
        // Each test logs in once, so the first proxy session belongs to this client.
        return proxy.sessions.get(0);
    }

    /** The awaited lookup as "page/pages [id:flags ...]". */
    private String lookup() throws Exception
    {
        // Event indexes 4, 5 and 6 hold the page, the page count and the endpoint list. For
        // example, "1/2 [EP1002:0]" is page 1 of 2, holding EP1002 with flags 0.
        Object[] e = listener.await("onEndpointLookup", T);
        List<String> endpoints = new ArrayList<>();
        for (Object o : (List<?>) e[6])
            endpoints.add(((WtcpEndpointInfo) o).id + ":" + ((WtcpEndpointInfo) o).flags);
        return e[4] + "/" + e[5] + " " + endpoints;
    }

    private static int code(Object errorCode)
    {
        return ((WtcpErrorCode) errorCode).getErrorCode();
    }

    @Test
    public void lookupSystemWideAppliesFlagsSearchAndPages() throws Exception
    {
        logIn(120);
        // These arguments return page 1 of a two-page result, and that page holds only EP1002.
        client.endpointLookupSystem(0, 0, (byte) 1, (short) 1, "");
        assertEquals("1/2 [EP1002:0]", lookup());
        // The one-argument form returns a single page with only EP1001, whose flags are 64.
        client.endpointLookupSystem("");
        assertEquals("0/1 [EP1001:64]", lookup());
        // With 64 as the second argument and the search text "brown", only EP1002 matches.
        client.endpointLookupSystem(0, 64, "brown");
        assertEquals("0/1 [EP1002:0]", lookup());
    }

    @Test
    public void lookupOnChannelFindsThoseWithItActiveAndFailsForUnknownChannel() throws Exception
    {
        logIn(120);
        // The activation is awaited first because the channel lookup reports only endpoints that
        // have the channel active.
        client.getChannelManager().activate(1, true);
        listener.await("onChannelActivated", T);
        client.endpointLookupChannel(1, "");
        assertEquals("0/1 [EP1001:64]", lookup());
        // Channel 2 is accepted but nobody has it active, so the result is an empty page count,
        // not an error.
        client.endpointLookupChannel(2, "");
        assertEquals("0/0 []", lookup());
        client.endpointLookupChannel(99, "");
        Object[] error = listener.await("onEndpointLookupError", T);
        // For an unknown channel the error event carries the requested channel id at index 3 and
        // the error code at index 4.
        assertEquals(99, error[3]);
        assertEquals(WtcpErrorCodes.NOT_FOUND, code(error[4]));
    }

    @Test
    public void propertiesSetAreGotAndUnknownEndpointFails() throws Exception
    {
        logIn(120);
        WtcpKeyValueList set = new WtcpKeyValueList();
        set.put("status", "busy");
        client.endpointPropertiesSet(set);
        assertEquals(WtcpErrorCodes.OK, code(listener.await("onEndpointPropertiesSet", T)[3]));
        // The key "none" was never set and is left out of the reply, so only status comes back.
        // Copying into a TreeMap sorts the keys, which keeps the printed form stable.
        client.endpointPropertiesGet("EP1001", new String[] { "status", "none" });
        WtcpEndpointProperties p = (WtcpEndpointProperties) listener.await("onEndpointPropertiesGet", T)[3];
        assertEquals("EP1001 {status=busy}", p.endpointId + " " + new TreeMap<>(p.properties));
        client.endpointPropertiesGet("EP9", new String[] { "*" });
        assertEquals(WtcpErrorCodes.NOT_FOUND, code(listener.await("onEndpointPropertiesGetError", T)[3]));
    }

    @Test
    public void propertyFilterLimitsThePropertiesReturned() throws Exception
    {
        logIn(120);
        client.endpointPropertyFilterSet("unit");
        assertEquals(WtcpErrorCodes.OK, code(listener.await("onEndpointPropertyFilterSet", T)[3]));
        // The wildcard "*" returns only the "unit" property, because the filter set just above
        // limits what every later get returns.
        client.endpointPropertiesGet("EP1001", new String[] { "*" });
        assertEquals("{unit=Engine 7}", new TreeMap<>(((WtcpEndpointProperties) listener.await("onEndpointPropertiesGet", T)[3]).properties).toString());
    }

    @Test
    public void addressBookReturnsMatchingEntriesUnlessVersionIsCurrent() throws Exception
    {
        logIn(120);
        client.getAddressBook((short) 0, "desk");
        Object[] book = listener.await("onAddressBook", T);
        // Index 3 holds the address book version as a WtcInt16, here 1. Index 5 holds the entries
        // that match "desk".
        assertEquals(1, ((WtcInt16) book[3]).value);
        assertEquals("[{number=\"5550100\", name=\"Front desk\"}]", book[5].toString());
        // Asking with version 1, which is the current version, returns an empty entry list.
        client.getAddressBook((short) 1, "");
        assertTrue(((WtcpAddressBookInfoList) listener.await("onAddressBook", T)[5]).isEmpty());
    }

    @Test
    public void pingsBothWaysAreAnswered() throws Exception
    {
        ProxySession session = logIn(5);
        Object[] ping = listener.await("onPing", T);
        // The first ping arrives from the proxy as a request. The loop then waits up to T
        // milliseconds until the session records that the client answered that same ping id.
        assertEquals(WtcpOpType.REQUEST, ping[1]);
        for (long end = System.currentTimeMillis() + T; session.pingAnswered != (Short) ping[3] && System.currentTimeMillis() < end; )
            Thread.sleep(10);
        assertEquals(ping[3], session.pingAnswered);
        // Once the proxy stops pinging, the client reports that no ping request arrived and sends
        // its own ping. The response to that ping carries the timeout's id plus one.
        session.pinging = false;
        Object[] timeout = listener.await("onPingRequestRxTimeout", T);
        ping = listener.await("onPing", T);
        assertEquals(WtcpOpType.RESPONSE, ping[1]);
        assertEquals((short) ((Short) timeout[3] + 1), ping[3]);
    }

    @Test
    public void unansweredRequestEndsConnectionWithTimeout() throws Exception
    {
        // Once the proxy stops replying, the address book request goes unanswered. The client then
        // ends the connection with a request/response timeout as the cause.
        logIn(120).answering = false;
        client.getAddressBook((short) 0, "");
        assertTrue(listener.await("onDisconnected", T)[2] instanceof WtcStackException.WtcStackMessageRequestResponseTimeoutException);
    }
}
