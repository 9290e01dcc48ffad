/*
 * Runs a key exchange between WtcKexCryptoClient and the server simulator and checks two things.
 * The resulting keys must let each side decrypt a control message the other encrypted. A response
 * with one flipped bit must be refused, leaving the client uninitialized. exchange() must run
 * before processKexResponse: it starts the client's request asynchronously, waits for it, and
 * returns the simulator's response stream.
 */
package com.telraren.wave.thinclient.kexcrypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.telraren.wave.thinclient.protocol.WtcpMessage;
import com.telraren.wave.thinclient.protocol.WtcpMessagePool;
import com.telraren.wave.thinclient.util.IWtcMemoryStream;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WtcKexCryptoClientTest
{
	private final WtcKexCryptoClient client = new WtcKexCryptoClient();
	private final WtcKexCryptoServerSimulator server = new WtcKexCryptoServerSimulator((short)2);

	private IWtcMemoryStream exchange() throws Exception
	{
		client.createKexRequestAsync(1024);
		return server.simulateServerResponse(client.waitForKexRequest());
	}

	@Test
	public void eachSideDecryptsWhatTheOtherEncrypts() throws Exception
	{
		client.processKexResponse(exchange());
		assertTrue(client.getIsInitialized());
		assertRoundTrip(client, server, 5);
		assertRoundTrip(server, client, 6);
	}

	private static void assertRoundTrip(WtcKexCryptoBase from, WtcKexCryptoBase to, long sequenceNumber) throws Exception
	{
		WtcpMessage message = new WtcpMessagePool().get(10, new Object[] { "a control message of more than one block" });
		IWtcMemoryStream stream = message.stream;
		// The payload length excludes the first 4 bytes of the stream and is set before
		// encrypting.
		message.getHeader().setPayloadLength(stream.getLength() - 4);
		byte[] plain = Arrays.copyOf(stream.getBuffer(), stream.getLength());
		// Both sides use the same sequence number and a fresh zero-filled 16-byte buffer, so
		// decryption works on exactly what encryption produced.
		from.encryptPayload(sequenceNumber, message, new byte[16]);
		// The bytes must have changed; otherwise the round trip below would pass without any
		// encryption.
		assertFalse(Arrays.equals(plain, Arrays.copyOf(stream.getBuffer(), stream.getLength())));
		to.decryptPayload(sequenceNumber, message, new byte[16]);
		assertArrayEquals(plain, Arrays.copyOf(stream.getBuffer(), stream.getLength()));
	}

	@Test
	public void responseWithAChangedByteIsRefused() throws Exception
	{
		IWtcMemoryStream response = exchange();
		// XOR with 1 flips the lowest bit of byte 10, so processKexResponse must throw
		// WtcKexCryptoException.
		response.getBuffer()[10] ^= 1; // in the server's public key
		try
		{
			client.processKexResponse(response);
			fail();
		}
		catch (WtcKexCryptoBase.WtcKexCryptoException expected)
		{
		}
		assertFalse(client.getIsInitialized());
	}
}
