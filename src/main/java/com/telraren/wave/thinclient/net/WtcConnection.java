package com.telraren.wave.thinclient.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class WtcConnection
{
	/**
	 * Opens an HTTP(S) connection that does not follow redirects; WtcNet follows them itself.
	 */
	public static WtcHttpConnectionPlatform open(WtcUri uri) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(uri.toString()).openConnection();
		conn.setInstanceFollowRedirects(false);
		return new WtcHttpConnectionPlatform(conn);
	}
}
