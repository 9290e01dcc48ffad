package com.telraren.wave.thinclient.net;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class WtcHttpConnectionPlatform
{
	private final HttpURLConnection conn;

	WtcHttpConnectionPlatform(HttpURLConnection conn)
	{
		this.conn = conn;
	}

	/**
	 * Sends the request and returns the response body, the error body for codes of 400 and up
	 * (empty if there is none).
	 */
	public InputStream openInputStream() throws IOException
	{
		if (conn.getResponseCode() < 400) return conn.getInputStream();
		InputStream error = conn.getErrorStream();
		return error != null ? error : new ByteArrayInputStream(new byte[0]);
	}

	public int getResponseCode() throws IOException
	{
		return conn.getResponseCode();
	}

	public String getHeaderField(String name)
	{
		return conn.getHeaderField(name);
	}

	public void close()
	{
		conn.disconnect();
	}
}
