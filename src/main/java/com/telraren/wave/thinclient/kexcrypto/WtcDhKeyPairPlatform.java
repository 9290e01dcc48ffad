/*
 * Wraps a JCA Diffie-Hellman key pair together with its group (p, g). A pair is made either in a
 * group received as unsigned big-endian bytes or in a newly generated group. Both paths end in the
 * private constructor, which keeps the group so calculateAgreement can rebuild the peer's public
 * key in it.
 */
package com.telraren.wave.thinclient.kexcrypto;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

public class WtcDhKeyPairPlatform
	implements WtcKexCryptoBase.IWtcDhKeyPair
{
	private final DHParameterSpec params;
	private final KeyPair keyPair;

	/**
	 * A key pair in the group that the peer chose.
	 */
	public WtcDhKeyPairPlatform(
		byte[] prime,
		byte[] generator)
		throws WtcKexCryptoBase.WtcKexCryptoException
	{
		// BigInteger(1, ...) reads the bytes as an unsigned magnitude, so a first byte of 0x80 or
		// more still gives a positive number.
		this(new DHParameterSpec(new BigInteger(1, prime), new BigInteger(1, generator)));
	}

	/**
	 * A key pair in a newly generated group with a prime of kexSize bits.
	 */
	public WtcDhKeyPairPlatform(
		int kexSize)
		throws WtcKexCryptoBase.WtcKexCryptoException
	{
		this(generateParams(kexSize));
	}

	private WtcDhKeyPairPlatform(
		DHParameterSpec params)
		throws WtcKexCryptoBase.WtcKexCryptoException
	{
		try
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
			generator.initialize(params);
			this.keyPair = generator.generateKeyPair();
			this.params = params;
		}
		catch (Exception e)
		{
			throw new WtcKexCryptoBase.WtcKexCryptoException("WtcDhKeyPairPlatform", e);
		}
	}

	private static DHParameterSpec generateParams(
		int kexSize)
		throws WtcKexCryptoBase.WtcKexCryptoException
	{
		try
		{
			// Generates a fresh prime and generator of kexSize bits; a size the provider rejects
			// fails in init or in generation, and the error is wrapped.
			AlgorithmParameterGenerator generator = AlgorithmParameterGenerator.getInstance("DH");
			generator.init(kexSize);
			return generator.generateParameters().getParameterSpec(DHParameterSpec.class);
		}
		catch (Exception e)
		{
			throw new WtcKexCryptoBase.WtcKexCryptoException("generateParams", e);
		}
	}

	public byte[] getPrimeBytes()
	{
		// toByteArray uses two's complement, so a prime whose top bit is set gains a leading zero
		// byte, for example 257 bytes for a 2048-bit prime; the unsigned reading in the first
		// constructor accepts that form.
		return params.getP().toByteArray();
	}

	public byte[] getGeneratorBytes()
	{
		return params.getG().toByteArray();
	}

	public byte[] getDHPublicKeyBytes()
	{
		return ((DHPublicKey)keyPair.getPublic()).getY().toByteArray();
	}

	public byte[] calculateAgreement(
		byte[] peerPublicKey)
		throws WtcKexCryptoBase.WtcKexCryptoException
	{
		try
		{
			// The peer's y is placed in this pair's own p and g, so both sides must use the same
			// group; passing true to doPhase makes this the last and only phase of a two-party
			// exchange.
			DHPublicKeySpec spec = new DHPublicKeySpec(
				new BigInteger(1, peerPublicKey), params.getP(), params.getG());
			KeyAgreement agreement = KeyAgreement.getInstance("DH");
			agreement.init(keyPair.getPrivate());
			agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(spec), true);
			return agreement.generateSecret();
		}
		catch (Exception e)
		{
			throw new WtcKexCryptoBase.WtcKexCryptoException("calculateAgreement", e);
		}
	}
}
