package com.telraren.wave.thinclient.net;

import java.net.SocketException;

/**
 * Extends SocketException, so isSocketException and isUnreachable accept it. They then judge it by
 * its message.
 */
public class WtcSocketExceptionPlatform extends SocketException
{
	//------------------ Methods ------------------
	
	/** Construct a SocketException without a detail message. */
	public WtcSocketExceptionPlatform() {}

	

	/**
     * Construct a SocketException with the specified detail message.
     *
     * @param detailMessage a detail message to associate
     *        with this exception, or null if you want no
     *        detail message.
     */
    public WtcSocketExceptionPlatform( final String detailMessage ) { super(detailMessage); }
}
