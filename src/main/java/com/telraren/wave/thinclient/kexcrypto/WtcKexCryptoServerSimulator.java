/*
 * Plays the server side of the key exchange so a client can be exercised without a real server.
 * simulateServerResponse reads a request and checks its header and HMAC against the key group's
 * MAC key. It runs Diffie-Hellman with the request's prime, generator and client public value, and
 * hashes the shared secret with SHA-256 into the master key. It then generates random IVs and
 * per-direction AES keys and sets up its own payload transformers with them. The response carries
 * the key sizes, the server public value, the cipher mode name, both IVs and the key sets
 * encrypted under the master key, followed by an HMAC; any failure resets the exchange state.
 */
package com.telraren.wave.thinclient.kexcrypto;

import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.util.IWtcMemoryStream;
import com.telraren.wave.thinclient.util.WtcMemoryStream;
import com.telraren.wave.thinclient.util.WtcString;

import junit.framework.Assert;

public class WtcKexCryptoServerSimulator
	extends WtcKexCryptoBase
{
	public static final String TAG = WtcLog.TAG(WtcKexCryptoServerSimulator.class);

	/**
	 * IV size, which must equal the payload transformer's block length because initialize rejects
	 * any other IV length.
	 */
	public static final int BYTES_PER_BLOCK = 16;

	/**
	 * Keys per direction, fixed at construction and written into the response.
	 */
	private final short numKeys;
	/**
	 * 32 bytes, the AES-256 key size.
	 */
	private final short numBytesPerKey;

	public WtcKexCryptoServerSimulator(
		short numKeys)
	{
		// simulateServerResponse sets the mode again after its reset clears these transformers.
		setMessageCipherMode(WtcMessageCipherMode.AES256CTR);
		this.numKeys = numKeys;
		this.numBytesPerKey = 32;
	}


	protected static byte[] generateIV()
	{
		return WtcCryptoUtilPlatform.getRandomBytes(BYTES_PER_BLOCK);
	}


	protected static byte[] generateKey(int numBytesPerKey)
	{
		return WtcCryptoUtilPlatform.getRandomBytes(numBytesPerKey);
	}


	/**
	 * Fills the first numKeys slots of each array with independent random keys.
	 */
	protected void generateKeys(
		int numKeys,
		int numBytesPerKey,
		byte[][] keysClientToServer,
		byte[][] keysServerToClient)
	{
		for(int i = 0; i < numKeys; ++i)
		{
			byte[] key = generateKey(numBytesPerKey);
			keysClientToServer[i] = key;

			key = generateKey(numBytesPerKey);
			keysServerToClient[i] = key;
		}
	}


	public IWtcMemoryStream simulateServerResponse(
		IWtcMemoryStream inputStream)
		throws WtcKexCryptoException
	{
		WtcLog.info(TAG, "+simulateServerResponse");
		try
		{
			// Clears any earlier exchange, so a repeated or failed call starts from scratch.
			reset();

			// BEGIN: kexRequest parse

			int offset = inputStream.getPosition();

			// Request order: 4-byte header, 32-bit cookie, then key group id, capabilities,
			// generator, prime, client public value and MAC, each with a 16-bit length prefix; the
			// cookie and capabilities are only logged.
			byte[] headerActual = new byte[HEADER.length];
			inputStream.read(headerActual, 0, headerActual.length);
			WtcLog.info(TAG, "header=" + WtcString.toHexString(headerActual));

			int cookie = inputStream.readInt32();
			WtcLog.info(TAG, "cookie=" + cookie);

			String keyGroupId = readString(inputStream);
			WtcLog.info(TAG, "keyGroupId=" + keyGroupId);

			String capabilities = readString(inputStream);
			WtcLog.info(TAG, "capabilities=" + capabilities);


			byte[] generator = readByteArray(inputStream);
			WtcLog.info(TAG, 
				"G(" + generator.length + ")=" + 
				WtcString.toHexString(generator));

			byte[] prime = readByteArray(inputStream);
			WtcLog.info(TAG, 
				"P(" + prime.length + ")=" + 
				WtcString.toHexString(prime));

			byte[] clientPubKey = readByteArray(inputStream);
			WtcLog.info(TAG, 
				"E(" + clientPubKey.length + ")=" + 
				WtcString.toHexString(clientPubKey));

			// HMAC over the request, keyed by the key group's MAC key, so 
			// that only clients holding that key can connect.
			byte[] mac2 = readByteArray(inputStream);
			WtcLog.info(TAG, 
				"MAC1(" + mac2.length + ")=" + 
				WtcString.toHexString(mac2));

			// The position just after the MAC, used with offset to bound the bytes the MAC covers;
			// it must also equal the stream length.
			int streamLength = inputStream.getPosition();

			// END: parse kexRequest

			byte[] hmacKey = findKeyAndThrowExceptionIfNotValidInput(
				headerActual, 
				keyGroupId, 
				inputStream, 
				offset,
				streamLength, 
				mac2);


			// BEGIN: simulate peer's diffie hellmen connection

			WtcLog.info(TAG, "hmacKey(" + hmacKey.length + ")");

			int numKeys = this.numKeys;
			WtcLog.info(TAG, "numKeys=" + numKeys);

			int numBytesPerKey = this.numBytesPerKey;
			WtcLog.info(TAG, "numBytesPerKey=" + numBytesPerKey);


			// The server key pair uses the client's prime and generator, so each side computes the
			// same secret from the other's public value.
			WtcDhKeyPairPlatform dhkp = new WtcDhKeyPairPlatform(prime, generator);
			byte[] serverPublicKey = dhkp.getDHPublicKeyBytes();
			WtcLog.info(TAG, 
				"F(" + serverPublicKey.length + ")=" + 
				WtcString.toHexString(serverPublicKey));

			byte[] sharedSecret = dhkp.calculateAgreement(clientPubKey);
			WtcLog.info(TAG, 
				"sharedSecret(" + sharedSecret.length + ")");

			// Hashing gives a 32-byte master key, the key size the AES-256 ECB key encryption
			// needs.
			byte[] masterKey = WtcCryptoUtilPlatform.SHA256(sharedSecret);
			this.masterKey = masterKey;
			WtcLog.info(TAG,
				"masterKey(" + masterKey.length + ")");

			// Recreates the transformers that reset cleared; initializePayloadTransforms needs
			// them.
			this.setMessageCipherMode(WtcMessageCipherMode.AES256CTR);

			String messageCipherMode = cipherModeToString(getMessageCipherMode());
			WtcLog.info(TAG, "messageCipherMode=" + messageCipherMode);

			byte[] ivClientToServer = generateIV();
			byte[] ivServerToClient = generateIV();

			WtcLog.info(TAG,
				"ivClientToServer(" + ivClientToServer.length + ")=" + 
				WtcString.toHexString(ivClientToServer));

			WtcLog.info(TAG,
				"ivServerToClient(" + ivServerToClient.length + ")=" + 
				WtcString.toHexString(ivServerToClient));

			Assert.assertEquals(
				"ivClientToServer.length != ivServerToClient.length",
				ivClientToServer.length, 
				ivServerToClient.length);

			// this function is only being run on the server simulator
			this.ivLocalToRemote = ivServerToClient;
			// From the server's view, outgoing traffic uses the server-to-client IV and incoming
			// traffic uses the client-to-server IV.
			this.ivRemoteToLocal = ivClientToServer;

			byte[][] keysClientToServer = new byte[numKeys][];
			byte[][] keysServerToClient = new byte[numKeys][];

			WtcLog.info(TAG, "Keys generating...");
			this.generateKeys(
				numKeys,
				numBytesPerKey,
				keysClientToServer,
				keysServerToClient);
			WtcLog.info(TAG, "Keys generated!");

			WtcLog.info(TAG, 
				"PayloadTransforms initializing (this can take awhile)...");
			this.initializePayloadTransforms(
				ivServerToClient,
				keysServerToClient,		// for encrypting server->client
				ivClientToServer,
				keysClientToServer,		// for decrypting client->server
				WtcCipherSide.Server);
			WtcLog.info(TAG, "PayloadTransforms initialized!");

			// Both key sets travel encrypted under the master key, so only a holder of the shared
			// secret can recover them.
			byte[] keysEncrypted = this.encryptKeys(
				masterKey, 
				keysClientToServer, 
				keysServerToClient);

			WtcLog.info(TAG,
				"keysEncrypted(" + keysEncrypted.length + ")=" + 
				WtcString.toHexString(keysEncrypted));

			// END: simulate peer's diffie hellmen connection


			// BEGIN: form kexResponse

			IWtcMemoryStream outputStream = new WtcMemoryStream();
			// Response order: key size, key count, server public value, cipher mode name, both
			// IVs, encrypted keys, then the MAC; a reader must follow this order.
			outputStream.writeInt16((short)numBytesPerKey);
			outputStream.writeInt16((short)numKeys);
			writeByteArray(outputStream, serverPublicKey);

			writeString(outputStream, messageCipherMode);

			writeByteArray(outputStream, ivClientToServer);
			writeByteArray(outputStream, ivServerToClient);

			writeByteArray(outputStream, keysEncrypted);

			streamLength = outputStream.getLength();
			// The response MAC covers every byte written so far and uses the same group key that
			// verified the request.
			byte[] mac1 = WtcCryptoUtilPlatform.HMACSHA256(
				hmacKey, 
				outputStream.getBuffer(), 
				0, 
				streamLength);

			WtcLog.info(TAG,
				"MAC2(" + mac1.length + ")=" + 
				WtcString.toHexString(mac1));

			writeByteArray(outputStream, mac1);
			// Rewinds so the caller reads the response from its start.
			outputStream.setPosition(0);

			return outputStream;
			// END: write kexResponse
		}
		catch (WtcKexCryptoException e)
		{
			// Crypto exceptions are rethrown unchanged after the state is cleared; other
			// exceptions are wrapped below.
			WtcLog.error(TAG, "EXCEPTION: processKexResponse", e);
			reset();
			throw e;
		}
		catch (Exception e)
		{
			WtcLog.error(TAG, "EXCEPTION: simulateServerResponse", e);
			reset();
			throw new WtcKexCryptoException("simulateServerResponse", e);
		}
		finally
		{
			WtcLog.info(TAG, "-simulateServerResponse");
		}
	}

}
