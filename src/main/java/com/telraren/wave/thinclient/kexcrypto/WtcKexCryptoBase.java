/*
 * Provides the shared machinery for a key exchange and for the per-message payload cipher that
 * follows it. Subclasses parse and build exchange messages with the length-prefixed read/write
 * helpers. They check a message's header and HMAC-SHA256 against a key looked up by key group, and
 * send per-direction key sets encrypted under a master key with AES-256 ECB. setMessageCipherMode
 * must run before initializePayloadTransforms, because it creates the payload transformers that
 * the latter fills with per-key encryptors and an IV. Only then does isInitialized become true;
 * until that point the payload encrypt/decrypt methods return without touching the data.
 */
package com.telraren.wave.thinclient.kexcrypto;

import com.telraren.wave.thinclient.WtcException;
import com.telraren.wave.thinclient.logging.WtcLog;
import com.telraren.wave.thinclient.protocol.WtcpMessage;
import com.telraren.wave.thinclient.protocol.headers.WtcpHeader;
import com.telraren.wave.thinclient.util.IWtcMemoryStream;
import com.telraren.wave.thinclient.util.WtcArraysPlatform;
import com.telraren.wave.thinclient.util.WtcString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import junit.framework.Assert;

public abstract class WtcKexCryptoBase
{
	private static final String TAG = WtcLog.TAG(WtcKexCryptoBase.class);

	public static final boolean VERBOSE_LOG = false;

	/**
	 * MAC key that findKey returns when no key group id is given; its bytes come from
	 * String.getBytes() in the platform default charset.
	 */
	public static final String DEFAULT_KEY = "TPS recommends that you use a private MAC key";
	/**
	 * Static table shared by all instances, mapping key group id strings to MAC key byte arrays.
	 */
	public static Hashtable GroupMacKeys = new Hashtable();

	protected static final byte VERSION = 1;
	/**
	 * Every exchange request must start with these four bytes; the last is VERSION, so changing
	 * VERSION changes which headers findKeyAndThrowExceptionIfNotValidInput accepts.
	 */
	protected static final byte[] HEADER = { 0x6b, 0x65, 0x58, VERSION };
	public static final int BLOCK_LENGTH = 16;
	protected static final byte[] IV_ZERO = 
		{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Mode ids double as indexes into names, which cipherModeToString and parseCipherMode rely on,
	 * so a new mode needs its name at the same index, with Unknown kept last.
	 */
	public interface WtcMessageCipherMode
	{
		static final int AES256CTR = 0;

		// Always set this to the last value.
		static final int Unknown = 1;

		static final String names[] =
		{
			"AES256-CTR",
			"Unknown",
		};
	}

	/**
	 * A null or empty id yields the default key bytes; any other id is looked up in GroupMacKeys
	 * and yields null when it has no entry.
	 */
	public static byte[] findKey(
		String keyGroupId)
	{
		if (WtcString.isNullOrEmpty(keyGroupId))
		{
			return DEFAULT_KEY.getBytes();
		}

		return (byte[])GroupMacKeys.get(keyGroupId);
	}


	/**
	 * Side ids passed to initializePayloadTransforms; names is indexed by these values.
	 */
	protected interface WtcCipherSide
	{
		static final int Client = 0;
		static final int Server = 1;

		static final String names[] =
		{
			"Client",
			"Server"
		};
	}

	public static class WtcKexCryptoException
		extends WtcException
	{
		public WtcKexCryptoException(
			String source,
			String message)
		{
			super(source, message);
		}

		public WtcKexCryptoException(
			String source,
			Exception innerException)
		{
			super(source, innerException);
		}

		public WtcKexCryptoException(
			String source,
			String message,
			Exception innerException)
		{
			super(source, message, innerException);
		}
	}

	/**
	 * Set true only at the end of initializePayloadTransforms and cleared by reset; while false,
	 * the payload methods return immediately.
	 */
	private boolean isInitialized;

	public boolean getIsInitialized()
	{
		return isInitialized;
	}


	/**
	 * Exchange state filled in by subclasses and cleared by reset; the IVs are named by direction
	 * relative to this side.
	 */
	protected byte[] masterKey;
	protected byte[] ivLocalToRemote;
	protected byte[] ivRemoteToLocal;
	/**
	 * Created by setMessageCipherMode, configured by initializePayloadTransforms and set to null
	 * by reset.
	 */
	private IWtcPayloadTransformer payloadDecryptor;
	private IWtcPayloadTransformer payloadEncryptor;

	/**
	 * Starts as Unknown; reset leaves it alone, so the mode survives reset even though the
	 * transformers it created do not.
	 */
	int messageCipherMode;


	protected int getMessageCipherMode()
	{
		return messageCipherMode;
	}

	/**
	 * Each call builds a fresh decryptor and encryptor, replacing any earlier ones, and then
	 * records the mode; any other value, Unknown included, throws before any field changes.
	 */
	protected void setMessageCipherMode(
		int value)
	{
		switch (value)
		{
		case WtcMessageCipherMode.AES256CTR:
			payloadDecryptor = new WtcPayloadTransformerAes256Counter();
			payloadEncryptor = new WtcPayloadTransformerAes256Counter();
			messageCipherMode = value;
			break;

		default:
			throw new IllegalArgumentException(
				"Unsupported WtcMessageCipherMode=" + value);
		}
	}


	/**
	 * With mode Unknown and no transformers, initializePayloadTransforms throws until
	 * setMessageCipherMode is called.
	 */
	protected WtcKexCryptoBase()
	{
		reset();
		messageCipherMode = WtcMessageCipherMode.Unknown;
	}


	protected void reset()
	{
		isInitialized = false;
		masterKey = null;
		ivLocalToRemote = null;
		ivRemoteToLocal = null;
		payloadDecryptor = null;
		payloadEncryptor = null;
	}


	/**
	 * Direct array lookup, so an id outside 0..1 throws ArrayIndexOutOfBoundsException.
	 */
	protected static String cipherModeToString(int messageCipherMode)
	{
		return WtcMessageCipherMode.names[messageCipherMode];
	}


	/**
	 * Exact, case-sensitive match: "AES256-CTR" gives 0 and "Unknown" gives 1, while any other
	 * input, null included, reaches the throw.
	 */
	protected static int parseCipherMode(String messageCipherMode)
	{
		String[] names = WtcMessageCipherMode.names;
		for (int i = 0; i < names.length; ++i)
		{
			if (names[i].equals(messageCipherMode))
			{
				return i;
			}
		}

		throw new IllegalArgumentException(
			"Could not parse a value for messageCipherMode=\"" +
			messageCipherMode + "\"");
	}


	// BEGIN: pack/unpack methods

	protected static byte[] readByteArray(
		IWtcMemoryStream inputStream)
		throws IOException
	{
		// Reads a 16-bit length prefix and then that many bytes, the format writeByteArray
		// produces; a zero prefix gives an empty array, not null.
		short payloadLength = inputStream.readInt16();
		byte[] value = new byte[payloadLength];
		inputStream.read(value, 0, payloadLength);
		return value;
	}

	protected static void writeByteArray(
		IWtcMemoryStream outputStream,
		byte[] value)
		throws IOException
	{
		// A null array is written as a zero length with no body, so it reads back as an empty
		// array.
		int length = (value == null) ? 0 : value.length;
		outputStream.writeInt16((short)length);
		if (length > 0)
		{
			outputStream.write(value, 0, length);
		}
	}


	protected static String readString(
		IWtcMemoryStream inputStream)
		throws IOException
	{
		byte[] value = readByteArray(inputStream);
		// An empty field decodes to "", so null and "" written by writeString both read back as
		// "".
		return (value == null || value.length == 0)
			? ""
			: WtcString.getString(value, 0, value.length);
	}


	protected static void writeString(
		IWtcMemoryStream outputStream,
		String value)
		throws IOException
	{
		// Null and empty strings are both sent as a zero-length field.
		byte[] arrayBytes = WtcString.isNullOrEmpty(value)
			? null
			: value.getBytes();
		writeByteArray(outputStream, arrayBytes);
	}


	protected byte[] throwExceptionIfNotValidInput(
		IWtcMemoryStream inputStream,
		int streamOffset,
		int streamLength,
		byte[] key,
		byte[] mac2)
		throws WtcKexCryptoException
	{
		// The MAC must be the last item in the stream: streamLength is the position just after it,
		// so any trailing bytes make this difference non-zero.
		int unreadBytes = inputStream.getLength()
			- streamLength;
		if (unreadBytes != 0)
		{
			throw new IllegalArgumentException(
				unreadBytes + " unread bytes in inputStream");
		}

		// The MAC covers the bytes from streamOffset up to the MAC field, excluding the field and
		// its 2-byte length prefix; for example, offset 0, length 300 and a 32-byte MAC hash 300 -
		// 0 - 34 = 266 bytes.
		int testStreamLength = streamLength
			- streamOffset
			- (2 + mac2.length);

		byte[] streamMac2Expected = WtcCryptoUtilPlatform.HMACSHA256(
			key, 
			inputStream.getBuffer(), 
			streamOffset, 
			testStreamLength);

		if (!WtcArraysPlatform.equals(streamMac2Expected, mac2))
		{
			throw new IllegalArgumentException(
				"Specified MAC does not equal computed/expected MAC");
		}

		// Returns the key so the caller can use it to MAC its reply.
		return key;
	}


	protected byte[] findKeyAndThrowExceptionIfNotValidInput(
		byte[] headerActual,
		String keyGroupId,
		IWtcMemoryStream inputStream,
		int streamOffset,
		int streamLength, 
		byte[] mac2)
		throws WtcKexCryptoException
	{
		// The header must match HEADER byte for byte, version included, before any key lookup or
		// MAC work happens.
		if (!WtcArraysPlatform.equals(headerActual, HEADER))
		{
			throw new IllegalArgumentException("KEX header invalid");
		}

		byte[] key = findKey(keyGroupId);
		return throwExceptionIfNotValidInput(
			inputStream, 
			streamOffset, 
			streamLength, 
			key, 
			mac2);
	}

	// END: pack/unpack methods


	// BEGIN: encrypt/decrypt keys

	protected byte[] encryptKeys(
		byte[] masterKey,
		byte[][] keysClientToServer,
		byte[][] keysServerToClient)
		throws WtcKexCryptoException
	{
		// On a count mismatch, junit's Assert throws AssertionFailedError.
		Assert.assertEquals(
			"keysClientToServer.length != keysServerToClient.length", 
			keysClientToServer.length, 
			keysServerToClient.length);

		// TODO: reuse these somehow without requiring java.nio?
		// ByteArrayOutputStream is very inefficient here.
		ByteArrayOutputStream streamKeys = new ByteArrayOutputStream();

		// All client-to-server keys come first, then all server-to-client keys; decryptKeys slices
		// the plaintext in this same order.
		int numKeys = keysClientToServer.length;
		for(int i = 0; i < numKeys; ++i)
		{
			byte[] key = keysClientToServer[i];
			streamKeys.write(key, 0, key.length);
		}

		numKeys = keysServerToClient.length;
		for(int i = 0; i < numKeys; ++i)
		{
			byte[] key = keysServerToClient[i];
			streamKeys.write(key, 0, key.length);
		}

		// The whole concatenation is encrypted under the master key with AES-256 ECB; each 32-byte
		// key fills exactly two 16-byte blocks.
		WtcCryptoUtilPlatform.WtcEncryptorAes256Ecb encryptor = 
			new WtcCryptoUtilPlatform.WtcEncryptorAes256Ecb(masterKey);

		byte[] keysDecrypted = streamKeys.toByteArray();
		return encryptor.transform(
			keysDecrypted, 
			0, 
			keysDecrypted.length);
	}


	protected void decryptKeys(
		byte[] masterKey,
		int numKeys,
		int numBytesPerKey,
		byte[] keysEncrypted,
		byte[][] keysClientToServer,
		byte[][] keysServerToClient)
		throws WtcKexCryptoException, IOException
	{
		Assert.assertEquals(
			"keysClientToServer.length != keysServerToClient.length", 
			keysClientToServer.length, 
			keysServerToClient.length);

		WtcCryptoUtilPlatform.WtcDecryptorAes256Ecb decryptor = 
			new WtcCryptoUtilPlatform.WtcDecryptorAes256Ecb(masterKey);

		// The whole blob is decrypted at once and then cut into fixed-size keys, so numKeys and
		// numBytesPerKey must match the sender's values and both output arrays need at least
		// numKeys slots.
		byte[] keysDecrypted = decryptor.transform(
			keysEncrypted, 
			0, 
			keysEncrypted.length);

		// TODO: avoid timing differences on these.
		// Client->server keys come first, then server->client keys.
		int baseOffset = 0;
		for(int i = 0; i < numKeys; ++i)
		{
			byte[] key = WtcArraysPlatform.copy(
				keysDecrypted, 
				baseOffset + (i * numBytesPerKey),
				numBytesPerKey);
			keysClientToServer[i] = key;
		}

		// Server-to-client keys begin after all client-to-server keys: with 2 keys of 32 bytes,
		// bytes 0-63 are client-to-server and bytes 64-127 are server-to-client.
		baseOffset = numKeys * numBytesPerKey;
		for(int i = 0; i < numKeys; ++i)
		{
			byte[] key = WtcArraysPlatform.copy(
				keysDecrypted, 
				baseOffset + (i * numBytesPerKey),
				numBytesPerKey);
			keysServerToClient[i] = key;
		}
	}

	// END: encrypt/decrypt keys


	// BEGIN: simulate encrypt/decrypt of content

	protected void initializePayloadTransforms(
		byte[] ivLocalToRemote,
		byte[][] keysLocalToRemote,
		byte[] ivRemoteToLocal,
		byte[][] keysRemoteToLocal,
		int side)
		throws WtcKexCryptoException
	{
		Assert.assertEquals(
			"keysLocalToRemote.length != keysRemoteToLocal.length", 
			keysLocalToRemote.length, 
			keysRemoteToLocal.length);

		// Local-to-remote keys and IV feed the encryptor, and remote-to-local ones feed the
		// decryptor; the key at index i serves messages whose sequence number modulo numKeys is i.
		int numKeys = keysLocalToRemote.length;

		IWtcTransformer[] decryptors = new IWtcTransformer[numKeys];
		IWtcTransformer[] encryptors = new IWtcTransformer[numKeys];
		IWtcTransformer transform = null;

		byte[] nonceDecryptor = null;
		byte[] nonceEncryptor = null;

		switch (messageCipherMode)
		{
		case WtcMessageCipherMode.AES256CTR:
			// Counter mode uses the ECB encryptor in both directions.
			nonceDecryptor = ivRemoteToLocal;
			for(int i = 0; i < numKeys; ++i)
			{
				byte[] key = keysRemoteToLocal[i];
				transform = new WtcCryptoUtilPlatform.WtcEncryptorAes256Ecb(key);
				decryptors[i] = transform;
			}

			nonceEncryptor = ivLocalToRemote;
			for(int i = 0; i < numKeys; ++i)
			{
				byte[] key = keysLocalToRemote[i];
				transform = new WtcCryptoUtilPlatform.WtcEncryptorAes256Ecb(key);
				encryptors[i] = transform;
			}

			// These transformers exist only if setMessageCipherMode ran after the last reset.
			payloadDecryptor.initialize(decryptors, nonceDecryptor);
			payloadEncryptor.initialize(encryptors, nonceEncryptor);
			break;

		default:
			throw new IllegalArgumentException(
				"Unsupported WtcMessageCipherMode=" + messageCipherMode);
		}

		// Set last, so an exception anywhere above leaves the payload methods as no-ops.
		isInitialized = true;
	}


	/**
	 * Read blocks serially (in-order) to decrypt the payload of the message,
	 * restoring the original buffer for the payload.
	 * 
	 * @param message
	 * @throws WtcKexCryptoException if the KEX did not complete successfully.
	 */
	public void decryptPayload(
		long extendedSequenceNumber,
		WtcpMessage message,
		byte[] workingBlockBuffer)
		throws WtcKexCryptoException
	{
		// TODO: avoid stack instantiation
		if (!this.isInitialized || !message.getShouldBeCrypted())
		{
			// Messages not flagged for crypting, and every message before the exchange completes,
			// pass through unchanged.
			return;
		}

		// The header gives the payload range, which is decrypted in place in the stream's backing
		// buffer.
		WtcpHeader header = message.getHeader();
		int payloadOffset = header.getPayloadOffset();
		int payloadLength = header.getPayloadLength();
		byte[] messageBuffer = message.stream.getBuffer();
		this.decryptPayload(
			extendedSequenceNumber, 
			messageBuffer, 
			payloadOffset, 
			payloadLength, 
			workingBlockBuffer);
	}


	/**
	 * workingBlockBuffer is one block of caller-owned scratch space, so the transform itself
	 * allocates nothing per message.
	 */
	protected void decryptPayload(
		long extendedSequenceNumber,
		byte[] messageBuffer,
		int payloadOffset,
		int payloadLength,
		byte[] workingBlockBuffer)
		throws WtcKexCryptoException
	{
		if (!this.isInitialized)
		{
			return;
		}

		// The sender's extendedSequenceNumber must be passed, since it picks the key and feeds the
		// counter block; a wrong value gives garbled plaintext, not an exception.
		this.payloadDecryptor.transformPayload(
			extendedSequenceNumber,
			messageBuffer, 
			payloadOffset, 
			payloadLength,
			workingBlockBuffer);
	}


	/**
	 * Read blocks serially (in-order) to encrypt the payload of the message
	 * in place.
	 * 
	 * @param message
	 * @throws WtcKexCryptoException if the KEX did not complete successfully.
	 */
	public void encryptPayload(
		long extendedSequenceNumber,
		WtcpMessage message,
		byte[] workingBlockBuffer)
		throws WtcKexCryptoException
	{
		// TODO: avoid stack instantiation
		if (!this.isInitialized || !message.getShouldBeCrypted())
		{
			return;
		}

		// The payload range from the header is encrypted in place in the stream's backing buffer.
		WtcpHeader header = message.getHeader();
		int payloadOffset = header.getPayloadOffset();
		int payloadLength = header.getPayloadLength();
		byte[] messageBuffer = message.stream.getBuffer();
		this.encryptPayload(
			extendedSequenceNumber, 
			messageBuffer, 
			payloadOffset, 
			payloadLength,
			workingBlockBuffer);
	}


	protected void encryptPayload(
		long extendedSequenceNumber,
		byte[] messageBuffer,
		int payloadOffset,
		int payloadLength,
		byte[] workingBlockBuffer)
		throws WtcKexCryptoException
	{
		if (!this.isInitialized)
		{
			return;
		}

		// The same sequence number must reach the receiver's decryptPayload for the result to
		// decrypt correctly.
		this.payloadEncryptor.transformPayload(
			extendedSequenceNumber,
			messageBuffer, 
			payloadOffset, 
			payloadLength,
			workingBlockBuffer);
	}

	// END: simulate encrypt/decrypt of content



	// BEGIN: kex interfaces

	public interface IWtcTransformer
	{
		/**
		 * The first form returns a new array. The second writes into a caller-supplied array,
		 * which may be data itself, as the counter transformer uses it.
		 */
		public byte[] transform(byte[] data, int offset, int length)
			throws WtcKexCryptoException;

		public void transform(
			byte[] data, 
			int offset, 
			byte[] encrypted, 
			int encryptedOffset)
			throws WtcKexCryptoException;
	}

	/**
	 * initialize must succeed before transformPayload is called, and transformPayload changes the
	 * buffer range in place.
	 */
	public interface IWtcPayloadTransformer
	{
		int getBlockLength();

		void initialize(
			IWtcTransformer[] transformers,
			byte[] iv)
			throws WtcKexCryptoException;

		void transformPayload(
			long extendedSequenceNumber,
			byte[] buffer,
			int offset,
			int length,
			byte[] workingBlockBuffer)
			throws WtcKexCryptoException;
	}

	/**
	 * getDHPublicKeyBytes gives the value to send to the peer; calculateAgreement combines the
	 * peer's public value into the shared secret.
	 */
	public interface IWtcDhKeyPair
	{
		public byte[] getDHPublicKeyBytes() throws WtcKexCryptoException;

		public byte[] calculateAgreement(byte[] peerPublicKey)
			throws WtcKexCryptoException;
	}


	// END: kex interfaces


	// BEGIN: transformers

	public abstract static class WtcTransformerAes256EcbBase
		implements IWtcTransformer
	{
		/**
		 * AES block size in bytes, the same value as the outer BLOCK_LENGTH.
		 */
		public static final int BLOCK_LENGTH = 16;
	}

	// END: transformers

}
