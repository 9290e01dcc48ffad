/*
 * Runs the client half of a Diffie-Hellman key exchange. createKexRequestAsync builds a MAC-tagged
 * request on a background thread and waitForKexRequest blocks until it is ready.
 * processKexResponse then checks the server's reply, derives the master key from the shared secret
 * and sets up the payload transforms. processKexResponse needs the key pair stored by a finished
 * request, so it must come after one; on any failure it resets the state before the exception
 * propagates.
 */
package com.telraren.wave.thinclient.kexcrypto;

import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.util.IWtcMemoryStream;
import com.telraren.wave.thinclient.util.WtcMemoryStream;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * The client side of the exchange whose server side is WtcKexCryptoServerSimulator.
 */
public class WtcKexCryptoClient
	extends WtcKexCryptoBase
{
	private static final String TAG = WtcLog.TAG(WtcKexCryptoClient.class);

	private FutureTask<IWtcMemoryStream> kexRequest;
	/**
	 * The KexRequest thread writes this field and the thread that handles the response reads it,
	 * hence volatile.
	 */
	private volatile WtcDhKeyPairPlatform dhKeyPair;

	/**
	 * Starts building the request on its own thread; kexSize 0 (no key exchange) starts nothing.
	 */
	public void createKexRequestAsync(
		final int kexSize)
	{
		// The old key pair and task are dropped first, so a new exchange cannot pick up key
		// material from the previous one.
		reset();
		dhKeyPair = null;
		kexRequest = null;
		if (kexSize == 0)
		{
			return;
		}

		kexRequest = new FutureTask<IWtcMemoryStream>(() -> createKexRequest(kexSize));
		new Thread(kexRequest, "KexRequest").start();
	}

	public IWtcMemoryStream waitForKexRequest()
		throws WtcKexCryptoException, InterruptedException
	{
		try
		{
			// Blocks until the worker finishes; an exception thrown in createKexRequest arrives as
			// an ExecutionException and is wrapped once more here.
			return kexRequest.get();
		}
		catch (ExecutionException e)
		{
			throw new WtcKexCryptoException("waitForKexRequest", e);
		}
	}

	protected IWtcMemoryStream createKexRequest(
		int kexSize)
		throws Exception
	{
		WtcLog.info(TAG, "+createKexRequest(" + kexSize + ")");
		try
		{
			WtcDhKeyPairPlatform dhkp = new WtcDhKeyPairPlatform(kexSize);

			IWtcMemoryStream outputStream = new WtcMemoryStream();
			outputStream.write(HEADER, 0, HEADER.length);
			// Only the low 32 bits of the random long are kept.
			outputStream.writeInt32((int)WtcCryptoUtilPlatform.getRandomInt64()); // cookie
			writeString(outputStream, null); // key group id: none, so the default MAC key
			writeString(outputStream, cipherModeToString(WtcMessageCipherMode.AES256CTR)); // capabilities
			writeByteArray(outputStream, dhkp.getGeneratorBytes());
			writeByteArray(outputStream, dhkp.getPrimeBytes());
			writeByteArray(outputStream, dhkp.getDHPublicKeyBytes());

			// The MAC covers every byte written so far, from the header through the public key,
			// and is then appended after them.
			byte[] mac = WtcCryptoUtilPlatform.HMACSHA256(
				findKey(null),
				outputStream.getBuffer(),
				0,
				outputStream.getLength());
			writeByteArray(outputStream, mac);
			// Rewinds so the caller reads the request from its first byte.
			outputStream.setPosition(0);

			// The pair is published only after the whole request is built, so a failure leaves
			// dhKeyPair null.
			dhKeyPair = dhkp;
			return outputStream;
		}
		finally
		{
			WtcLog.info(TAG, "-createKexRequest(" + kexSize + ")");
		}
	}

	/**
	 * Reads the response from the stream's position to its length.
	 */
	public void processKexResponse(
		IWtcMemoryStream inputStream)
		throws WtcKexCryptoException
	{
		WtcLog.info(TAG, "+processKexResponse");
		try
		{
			// Marks where the response starts, so the check below can span from here to the end of
			// the MAC.
			int offset = inputStream.getPosition();
			int numBytesPerKey = inputStream.readInt16();
			int numKeys = inputStream.readInt16();
			byte[] serverPublicKey = readByteArray(inputStream);
			String messageCipherMode = readString(inputStream);
			byte[] ivClientToServer = readByteArray(inputStream);
			byte[] ivServerToClient = readByteArray(inputStream);
			byte[] keysEncrypted = readByteArray(inputStream);
			byte[] mac = readByteArray(inputStream);

			throwExceptionIfNotValidInput(
				inputStream,
				offset,
				inputStream.getPosition(),
				findKey(null),
				mac);

			// Key state is set only after the check passes; the master key is the SHA-256 digest
			// of the DH shared secret.
			masterKey = WtcCryptoUtilPlatform.SHA256(dhKeyPair.calculateAgreement(serverPublicKey));
			setMessageCipherMode(parseCipherMode(messageCipherMode));
			WtcLog.info(TAG, "messageCipherMode=" + messageCipherMode);

			ivLocalToRemote = ivClientToServer;
			ivRemoteToLocal = ivServerToClient;

			byte[][] keysClientToServer = new byte[numKeys][];
			byte[][] keysServerToClient = new byte[numKeys][];
			decryptKeys(
				masterKey,
				numKeys,
				numBytesPerKey,
				keysEncrypted,
				keysClientToServer,
				keysServerToClient);

			initializePayloadTransforms(
				ivClientToServer,
				keysClientToServer,		// for encrypting client->server
				ivServerToClient,
				keysServerToClient,		// for decrypting server->client
				WtcCipherSide.Client);
		}
		catch (WtcKexCryptoException e)
		{
			// reset discards any key state that was partly set; WtcKexCryptoException is rethrown
			// unchanged and every other exception is wrapped.
			WtcLog.error(TAG, "EXCEPTION: processKexResponse", e);
			reset();
			throw e;
		}
		catch (Exception e)
		{
			WtcLog.error(TAG, "EXCEPTION: processKexResponse", e);
			reset();
			throw new WtcKexCryptoException("processKexResponse", e);
		}
		finally
		{
			WtcLog.info(TAG, "-processKexResponse");
		}
	}
}
