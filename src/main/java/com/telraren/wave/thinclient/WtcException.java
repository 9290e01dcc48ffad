package com.telraren.wave.thinclient;

/**
 * An exception that names its source (usually the method that failed).
 */
public class WtcException extends Exception
{
	public WtcException(String source, String message)
	{
		this(source, message, null);
	}

	public WtcException(String source, Exception inner)
	{
		this(source, null, inner);
	}

	public WtcException(String source, String message, Exception inner)
	{
		super(message == null ? source : source + ": " + message, inner);
	}
}
