/*
 * Bridges the logging layer to Android's Log class. Levels are Log's own constants, with FATAL
 * added as 0, and loggability is asked of Log. println writes to the system log and also returns a
 * dated line built by format for other sinks.
 */
package com.telraren.wave.thinclient.logging;

import android.os.Process;
import android.util.Log;

import com.telraren.wave.thinclient.util.WtcString;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WtcLogPlatform
{
	public static final int FATAL = 0;

	public static final int VERBOSE = Log.VERBOSE;
	
	public static final int DEBUG = Log.DEBUG;

	public static final int INFO = Log.INFO;

	public static final int WARN = Log.WARN;
	
	public static final int ERROR = Log.ERROR;
	
	
	/**
	 * Indexed by level value: FATAL 0 gives F, VERBOSE 2 gives T, DEBUG 3 gives D, and so on
	 * through ERROR 6, which gives E. Slot 1 is unused.
	 */
	private static final String[] LEVEL_NAMES = {
		"F", "?", "T", "D", "I", "W", "E"
	};

	public static boolean isLoggable(String tag, int level)
	{
		return Log.isLoggable(tag, level);
	}
	
	public static void setTagLevel(String tag, int level)
	{
		// not supported on android
	}
	
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");

	/**
	 * Builds "date pid tid level tag msg", with pid and tid padded to 5 characters; level must be
	 * 0..6 or the lookup throws. Synchronized, as DATE_FORMAT is shared and not thread-safe.
	 */
	public static synchronized String format(String tag, int level, String msg, Throwable tr)
	{
		StringBuffer sb = new StringBuffer()
			.append(DATE_FORMAT.format(new Date()))
			.append(' ').append(WtcString.padNumber(Process.myPid(), ' ', 5))
			.append(' ').append(WtcString.padNumber(Process.myTid(), ' ', 5))
			.append(' ').append(LEVEL_NAMES[level])
			.append(' ').append(tag)
			.append(' ').append(msg);
		if(tr != null) sb.append(": throwable=").append(Log.getStackTraceString(tr));
		return sb.toString();
	}
	

	/**
	 * Prefixes the message with T and the thread id and appends any stack trace before logging. It
	 * then passes format a null throwable, because the trace is already in msg. For example,
	 * thread 412 with "hi" logs "T412 hi" and returns the dated line ending in "tag T412 hi".
	 */
	public static String println(String tag, int level, String msg, Throwable tr)
	{
        StringBuffer sb = new StringBuffer();
        sb.append('T').append(Process.myTid()).append(' ').append(msg);
        if(tr != null) sb.append(": throwable=").append(Log.getStackTraceString(tr));
        msg = sb.toString();
        Log.println(level, tag, msg);
		msg = format(tag, level, msg, null);
		return msg;
	}

	
	/**
	 * The caller argument is not used; the result is Log's rendering of tr.
	 */
	public static String getStackTraceString(Object caller, Throwable tr)
	{
		return Log.getStackTraceString(tr);
	}
}
