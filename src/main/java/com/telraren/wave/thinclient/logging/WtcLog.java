/*
 * Each call formats and writes one line through WtcLogPlatform at the given level, then passes the
 * line it returns to every registered listener in registration order. The level methods differ
 * only in the level they pass and in whether a Throwable is attached.
 */
package com.telraren.wave.thinclient.logging;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Logs through WtcLogPlatform and hands each formatted line to the registered listeners.
 */
public class WtcLog
{
	/**
	 * Because the list is copy-on-write, println iterates over a snapshot, so a listener may add
	 * or remove listeners, itself included, while a line is being delivered.
	 */
	private static final CopyOnWriteArrayList<IWtcLogListener> listeners = new CopyOnWriteArrayList<IWtcLogListener>();

	public static String TAG(Class c)
	{
		// Returns the simple class name, for example "WtcKexCryptoClient".
		return c.getSimpleName();
	}

	/**
	 * Logging has no switch: it is always on.
	 */
	public static boolean isEnabled()
	{
		return true;
	}

	public static void addListener(IWtcLogListener listener)
	{
		// addIfAbsent stops a listener from being registered twice and then getting each line
		// twice.
		listeners.addIfAbsent(listener);
	}

	public static void removeListener(IWtcLogListener listener)
	{
		listeners.remove(listener);
	}

	private static void println(String tag, int level, String msg, Throwable tr)
	{
		String line = WtcLogPlatform.println(tag, level, msg, tr);
		for (IWtcLogListener listener : listeners)
		{
			listener.println(line);
		}
	}

	public static void debug(String tag, String msg) { println(tag, WtcLogPlatform.DEBUG, msg, null); }
	public static void debug(String tag, String msg, Throwable tr) { println(tag, WtcLogPlatform.DEBUG, msg, tr); }
	public static void info(String tag, String msg) { println(tag, WtcLogPlatform.INFO, msg, null); }
	public static void info(String tag, String msg, Throwable tr) { println(tag, WtcLogPlatform.INFO, msg, tr); }
	public static void warn(String tag, String msg) { println(tag, WtcLogPlatform.WARN, msg, null); }
	public static void warn(String tag, String msg, Throwable tr) { println(tag, WtcLogPlatform.WARN, msg, tr); }
	public static void error(String tag, String msg) { println(tag, WtcLogPlatform.ERROR, msg, null); }
	public static void error(String tag, String msg, Throwable tr) { println(tag, WtcLogPlatform.ERROR, msg, tr); }
}
