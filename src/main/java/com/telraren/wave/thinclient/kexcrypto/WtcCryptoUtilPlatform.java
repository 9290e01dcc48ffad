/*
 * Static helpers for SHA-256 digests, HMAC-SHA256 tags and random values, plus an AES cipher
 * wrapper whose two subclasses fix the mode to encrypt or decrypt. Every JCA failure, such as an
 * unknown algorithm, a bad key or a wrong length, is rethrown as WtcKexCryptoException labelled
 * with the failing step, so callers handle a single exception type.
 */
package com.telraren.wave.thinclient.kexcrypto;

import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class WtcCryptoUtilPlatform
{
	/**
	 * One SecureRandom is shared by getRandomBytes and getRandomInt64, and it seeds itself on
	 * first use.
	 */
	private static final SecureRandom random = new SecureRandom();

	public static byte[] HMACSHA256(
		byte[] key,
		byte[] buffer,
		int offset,
		int length)
		throws WtcKexCryptoBase.WtcKexCryptoException
	{
		try
		{
			// Each call builds a new Mac, so concurrent calls share no state; the 32-byte tag
			// covers only buffer[offset, offset + length).
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, "HmacSHA256"));
			mac.update(buffer, offset, length);
			return mac.doFinal();
		}
		catch (Exception e)
		{
			throw new WtcKexCryptoBase.WtcKexCryptoException("HMACSHA256", e);
		}
	}

	public static byte[] SHA256(
		byte[] buffer)
		throws WtcKexCryptoBase.WtcKexCryptoException
	{
		try
		{
			return MessageDigest.getInstance("SHA-256").digest(buffer);
		}
		catch (Exception e)
		{
			throw new WtcKexCryptoBase.WtcKexCryptoException("SHA256", e);
		}
	}

	public static byte[] getRandomBytes(
		int count)
	{
		// A count of 0 returns an empty array, while a negative count throws
		// NegativeArraySizeException, which is not wrapped.
		byte[] result = new byte[count];
		random.nextBytes(result);
		return result;
	}

	public static long getRandomInt64()
	{
		return random.nextLong();
	}


	protected static class WtcCipherAes256Ecb
		extends WtcKexCryptoBase.WtcTransformerAes256EcbBase
	{
		private final Cipher cipher;

		protected WtcCipherAes256Ecb(
			int mode,
			byte[] key)
			throws WtcKexCryptoBase.WtcKexCryptoException
		{
			try
			{
				// With NoPadding, every length passed to transform must be a whole number of
				// 16-byte AES blocks or doFinal throws and the error is wrapped; init accepts only
				// keys of 16, 24 or 32 bytes.
				cipher = Cipher.getInstance("AES/ECB/NoPadding");
				cipher.init(mode, new SecretKeySpec(key, "AES"));
			}
			catch (Exception e)
			{
				throw new WtcKexCryptoBase.WtcKexCryptoException("WtcCipherAes256Ecb", e);
			}
		}

		public byte[] transform(
			byte[] data,
			int offset,
			int length)
			throws WtcKexCryptoBase.WtcKexCryptoException
		{
			try
			{
				// doFinal returns the cipher to its initial state, so each call stands alone, and
				// ECB chains nothing from one block to the next.
				return cipher.doFinal(data, offset, length);
			}
			catch (Exception e)
			{
				throw new WtcKexCryptoBase.WtcKexCryptoException("transform", e);
			}
		}

		/**
		 * Transforms the one block at data[offset], in place when encrypted is data.
		 */
		public void transform(
			byte[] data,
			int offset,
			byte[] encrypted,
			int encryptedOffset)
			throws WtcKexCryptoBase.WtcKexCryptoException
		{
			try
			{
				cipher.doFinal(data, offset, BLOCK_LENGTH, encrypted, encryptedOffset);
			}
			catch (Exception e)
			{
				throw new WtcKexCryptoBase.WtcKexCryptoException("transform", e);
			}
		}
	}

	public static class WtcEncryptorAes256Ecb
		extends WtcCipherAes256Ecb
	{
		public WtcEncryptorAes256Ecb(
			byte[] key)
			throws WtcKexCryptoBase.WtcKexCryptoException
		{
			super(Cipher.ENCRYPT_MODE, key);
		}
	}

	public static class WtcDecryptorAes256Ecb
		extends WtcCipherAes256Ecb
	{
		public WtcDecryptorAes256Ecb(
			byte[] key)
			throws WtcKexCryptoBase.WtcKexCryptoException
		{
			super(Cipher.DECRYPT_MODE, key);
		}
	}
}
