package com.telraren.wave.thinclient.net;

import com.telraren.wave.thinclient.logging.WtcLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * A TCP socket. connect reports an unresolved host as WtcNetworkUnknownHostException and a timeout
 * as WtcSocketTimeoutException, the two failures after which the stack tries the next address.
 */
public class WtcSocketPlatform implements WtcSocket
{
	private static final String TAG = WtcLog.TAG(WtcSocketPlatform.class);

	private final Socket socket = new Socket();

	public void close() throws IOException
	{
		socket.close();
	}

	public void connect(WtcInetSocketAddressPlatform remoteAddress, int timeout) throws IOException
	{
		connect(remoteAddress, timeout, null);
	}

	/**
	 * @param localAddress the local address to bind to first, or null for any
	 */
	public void connect(WtcInetSocketAddressPlatform remoteAddress, int timeout, WtcInetSocketAddressPlatform localAddress) throws IOException
	{
		try
		{
			if (localAddress != null) socket.bind(localAddress);
			socket.connect(remoteAddress, timeout);
		}
		catch (UnknownHostException e)
		{
			throw new WtcNetworkExceptionPlatform.WtcNetworkUnknownHostException(remoteAddress, e);
		}
		catch (SocketTimeoutException e)
		{
			WtcSocketTimeoutException timeoutException = new WtcSocketTimeoutException();
			timeoutException.initCause(e);
			throw timeoutException;
		}
	}

	public boolean isConnected()
	{
		return socket.isConnected();
	}

	public InputStream getInputStream() throws IOException
	{
		return socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException
	{
		return socket.getOutputStream();
	}

	/** The address actually connected to, or null before connecting. */
	public WtcInetSocketAddressPlatform getRemoteAddress()
	{
		return socket.isConnected() ? new WtcInetSocketAddressPlatform(socket.getInetAddress().getHostAddress(), socket.getPort()) : null;
	}

	/**
	 * Shuts both directions, so a read blocked on the socket returns end of stream.
	 */
	public void shutdown()
	{
		try
		{
			socket.shutdownInput();
			socket.shutdownOutput();
		}
		catch (IOException e)
		{
			WtcLog.warn(TAG, "shutdown(); // ignore", e);
		}
	}
}
