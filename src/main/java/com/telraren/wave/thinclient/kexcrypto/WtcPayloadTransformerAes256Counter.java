package com.telraren.wave.thinclient.kexcrypto;

import com.telraren.wave.thinclient.logging.WtcLog;

public class WtcPayloadTransformerAes256Counter
	implements WtcKexCryptoBase.IWtcPayloadTransformer
{
	private static final String TAG = 
		WtcLog.TAG(WtcPayloadTransformerAes256Counter.class);

	private static final int BLOCK_LENGTH = 16;

	/**
	 * One transformer is picked per message, by sequence number modulo
	 * the number of transformers.
	 */
	protected WtcKexCryptoBase.IWtcTransformer[] transformers;  

	protected byte[] iv;


	public int getBlockLength()
	{
		return BLOCK_LENGTH;
	}


	/**
	 * 
	 * @param transformers non-null and non-empty; each must be an instance of 
	 * WtcEncryptorAes256Ecb.
	 * @param iv a non-null iv with .length matching getBlockLength().
	 * @throws IllegalArgumentException
	 */
	public void initialize(
		WtcKexCryptoBase.IWtcTransformer[] transformers,
		byte[] iv)
		throws IllegalArgumentException
	{
		if (transformers == null || transformers.length == 0)
		{
			throw new IllegalArgumentException(
				"transformers must not be null or empty");
		}

		for (int i = 0; i < transformers.length; ++i)
		{
			if (!(transformers[i] instanceof WtcCryptoUtilPlatform.WtcEncryptorAes256Ecb))
			{
				throw new IllegalArgumentException(
					"transformers[" + i + "] must be instance of WtcEncryptorAes256Ecb");
			}
		}
		this.transformers = transformers;

		// TODO: validate transformers properties?  HMAC-SHA256, AES256-ECB

		if (iv == null || iv.length != this.getBlockLength())
		{
			throw new IllegalArgumentException(
				"iv.length != getBlockLength(): " + this.getBlockLength());
		}
		this.iv = iv;
	}


	/**
	 * Encrypt/decrypt the range [payloadOffset, payloadOffset+payloadLength-1]
	 * of messageBuffer in place.
	 * @param extendedSequenceNumber
	 * @param messageBuffer
	 * @param payloadOffset
	 * @param payloadLength
	 * @param workingBlockBuffer scratch block of iv.length bytes
	 * @throws WtcKexCryptoException
	 */
	public void transformPayload(
		long extendedSequenceNumber,
		byte[] messageBuffer,
		int payloadOffset,
		int payloadLength,
		byte[] workingBlockBuffer)
		throws WtcKexCryptoBase.WtcKexCryptoException
	{
		try
		{
			if (workingBlockBuffer == null || 
				workingBlockBuffer.length != iv.length)
			{
				throw new IllegalArgumentException(
					"workingBlockBuffer.length != iv.length: " + iv.length);
			}

			/*
			The counter block is 16 bytes:
			 - bytes 0-7: the first 8 bytes of the iv
			 - bytes 8-11: iv xor the big-endian block index
			 - bytes 12-15: iv xor the low 32 bits of the sequence number
			*/

			long msgToxorVal = extendedSequenceNumber;
			int packetCount = 0;
			int currentPayloadLength = payloadLength;


			// pre-determine a single transform to use for this message
			WtcKexCryptoBase.IWtcTransformer transformer = 
				transformers[(int)(extendedSequenceNumber % transformers.length)];
			while (currentPayloadLength > 0)
			{
				// the block is encrypted in place, so reset it every time
				workingBlockBuffer[0] = iv[0];
				workingBlockBuffer[1] = iv[1];
				workingBlockBuffer[2] = iv[2];
				workingBlockBuffer[3] = iv[3];
				workingBlockBuffer[4] = iv[4];
				workingBlockBuffer[5] = iv[5];
				workingBlockBuffer[6] = iv[6];
				workingBlockBuffer[7] = iv[7];

				// block index, most significant byte first
				workingBlockBuffer[8] = (byte)(iv[8] ^ (packetCount & 0xFF000000) >> 24);
				workingBlockBuffer[9] = (byte)(iv[9] ^ (packetCount & 0x00FF0000) >> 16);
				workingBlockBuffer[10] = (byte)(iv[10] ^ (packetCount & 0x0000FF00) >> 8);
				workingBlockBuffer[11] = (byte)(iv[11] ^ (packetCount & 0x000000FF) >> 0);

				// low 32 bits of the sequence number, most significant byte first
				workingBlockBuffer[12] = (byte)(iv[12] ^ (msgToxorVal & 0x00000000FF000000L) >> 24);
				workingBlockBuffer[13] = (byte)(iv[13] ^ (msgToxorVal & 0x0000000000FF0000L) >> 16);
				workingBlockBuffer[14] = (byte)(iv[14] ^ (msgToxorVal & 0x000000000000FF00L) >> 8);
				workingBlockBuffer[15] = (byte)(iv[15] ^ (msgToxorVal & 0x00000000000000FFL) >> 0);


				// BEGIN: encrypt payload

				// encrypt the counter block to get the keystream block
				transformer.transform(
					workingBlockBuffer,
					0,
					workingBlockBuffer, // encrypt the result in-place
					0);

				// BEGIN: xor the payload segment with the keystream block
				int transformLength = Math.min(currentPayloadLength, BLOCK_LENGTH);
				for (int i = 0; i < transformLength; ++i)
				{
					messageBuffer[payloadOffset + i] ^= 
						workingBlockBuffer[i];
				}
				// END: xor the payload segment with the keystream block

				// END: encrypt payload


				payloadOffset += transformLength;
				currentPayloadLength -= transformLength;
				++packetCount;
			}
		}
		catch (Exception e)
		{
			WtcLog.error(TAG, "EXCEPTION: transformPayload", e);
			throw new WtcKexCryptoBase.WtcKexCryptoException("transformPayload", e);
		}
	}

}
