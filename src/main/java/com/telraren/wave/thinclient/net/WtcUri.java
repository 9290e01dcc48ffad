/*
 * Wraps java.net.URI read-only. buildUpon returns a Builder that keeps the scheme, authority, path
 * and fragment unchanged and only allows query pairs to be appended; build then parses the
 * reassembled text into a new WtcUri.
 */
package com.telraren.wave.thinclient.net;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Arrays;

/**
 * An immutable URI; WtcUriPlatform.parse makes one.
 */
public class WtcUri
{
	private final URI uri;

	WtcUri(URI uri)
	{
		this.uri = uri;
	}

	public String getScheme() { return uri.getScheme(); }

	public String getHost() { return uri.getHost(); }

	/** -1 when the URI names no port. */
	public int getPort() { return uri.getPort(); }

	public Builder buildUpon() { return new Builder(uri); }

	public static String toString(WtcUri[] uris) { return Arrays.toString(uris); }

	@Override
	public String toString() { return uri.toString(); }

	public static class Builder
	{
		private final URI uri;
		private String query;

		private Builder(URI uri)
		{
			this.uri = uri;
			this.query = uri.getRawQuery();
		}

		/** Appends key=value to the query, each percent-encoded as UTF-8. */
		public Builder appendQueryParameter(String key, String value)
		{
			String pair = encode(key) + '=' + encode(value);
			// For example, query x=1 plus ("k", "a b") gives x=1&k=a%20b; a null or empty query
			// takes the pair alone, with no leading '&'.
			query = (query == null || query.length() == 0) ? pair : query + '&' + pair;
			return this;
		}

		private static String encode(String s)
		{
			try
			{
				// URLEncoder writes spaces as '+', and any literal '+' has already become %2B, so
				// this replace changes only the spaces.
				return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
			}
			catch (UnsupportedEncodingException e)
			{
				// Every Java platform must support UTF-8, so this branch is not reached in
				// practice.
				throw new IllegalStateException(e);
			}
		}

		public WtcUri build()
		{
			StringBuffer sb = new StringBuffer();
			if (uri.getScheme() != null) sb.append(uri.getScheme()).append(':');
			if (uri.getRawAuthority() != null) sb.append("//").append(uri.getRawAuthority());
			// The raw forms keep existing percent escapes as they are instead of decoding them.
			if (uri.getRawPath() != null) sb.append(uri.getRawPath());
			if (query != null) sb.append('?').append(query);
			if (uri.getRawFragment() != null) sb.append('#').append(uri.getRawFragment());
			return new WtcUri(URI.create(sb.toString()));
		}
	}
}
