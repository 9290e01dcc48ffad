package com.telraren.wave.thinclient.net;

import java.net.URI;

/**
 * Backed by java.net.URI, which behaves the same on Android, under Robolectric and on a plain JVM.
 */
public class WtcUriPlatform
{
	/** Throws IllegalArgumentException for text that is not a URI. */
	public static WtcUri parse(String uri)
	{
		return new WtcUri(URI.create(uri));
	}

	/** True for null, no elements, or any element that is null or empty. */
	public static boolean isNullOrEmpty(WtcUri[] uris)
	{
		if (uris == null || uris.length == 0) return true;
		for (int i = 0; i < uris.length; i++)
			if (uris[i] == null || uris[i].toString().length() == 0) return true;
		return false;
	}
}
