/*
 * Socket contract over platform address types: connect to a remote address with a timeout,
 * optionally from a local address, then use its streams.
 */
package com.telraren.wave.thinclient.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface WtcSocket
{
	//------------------ Methods ------------------
	
	void close() throws IOException;
	
	
	
	void connect( WtcInetSocketAddressPlatform remoteAddress, int timeout ) throws IOException;
	
	
	
	void connect( WtcInetSocketAddressPlatform remoteAddress, int timeout, WtcInetSocketAddressPlatform localAddress ) throws IOException;


	
	boolean isConnected();
	
	
	
	InputStream getInputStream() throws IOException;
	OutputStream getOutputStream() throws IOException;

	
	
	/**
	 * Uses the same address type that connect takes.
	 */
	WtcInetSocketAddressPlatform getRemoteAddress();
	
	
	
	void shutdown();
}
