/*
 * Receives log output either as a finished line or as tag, level, message and throwable.
 */
package com.telraren.wave.thinclient.logging;

public interface IWtcLogListener
{
	public void println(String line);
	void println(String tag, int level, String msg, Throwable tr);
}
