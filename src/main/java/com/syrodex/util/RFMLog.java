/*
 * Static wrappers over android.util.Log that prefix each message with a category. The canLog
 * checks and the v, d, i and e writers are separate: the writers log unconditionally, so callers
 * test a canLog method first, as RFMJSSDKBridge does.
 */
package com.syrodex.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Logging front for the SDK. Each line goes to android.util.Log under the caller's tag, prefixed
 * with its category. Whether a level is logged follows Log.isLoggable for the SDK tag "RFMSDK",
 * e.g. "adb shell setprop log.tag.RFMSDK VERBOSE" turns on every level.
 */
public class RFMLog
{
	public static final String SDK_TAG = "RFMSDK";

	/**
	 * The SDK's own level numbers, used only by formatLog; they are not android.util.Log's
	 * constants.
	 */
	public static final int ERROR = 1;
	public static final int WARN = 2;
	public static final int INFO = 3;
	public static final int DEBUG = 4;
	public static final int VERBOSE = 5;

	public static boolean canLogVerbose()
	{
		return Log.isLoggable(SDK_TAG, Log.VERBOSE);
	}

	public static boolean canLogDebug()
	{
		return Log.isLoggable(SDK_TAG, Log.DEBUG);
	}

	public static boolean canLogInfo()
	{
		return Log.isLoggable(SDK_TAG, Log.INFO);
	}

	public static boolean canLogErr()
	{
		return Log.isLoggable(SDK_TAG, Log.ERROR);
	}

	public static void v(String tag, String category, String msg)
	{
		Log.v(tag, line(category, msg));
	}

	public static void d(String tag, String category, String msg)
	{
		Log.d(tag, line(category, msg));
	}

	public static void i(String tag, String category, String msg)
	{
		Log.i(tag, line(category, msg));
	}

	public static void e(String tag, String category, String msg)
	{
		Log.e(tag, line(category, msg));
	}

	/**
	 * Writes the fields as "category: key=value, key=value" at the given level (1 error, 2 warn,
	 * 3 info, 4 debug, 5 verbose).
	 */
	public static void formatLog(String tag, String category, Map<String, ?> fields, int level)
	{
		StringBuilder sb = new StringBuilder();
		if (fields != null)
		{
			// Callers often pass a WeakHashMap; a copy keeps the entries fixed while writing.
			for (Map.Entry<String, ?> field : new HashMap<String, Object>(fields).entrySet())
			{
				if (sb.length() > 0)
				{
					sb.append(", ");
				}
				sb.append(field.getKey()).append('=').append(field.getValue());
			}
		}
		// E.g. {a=1, b=null} in category "ad" gives "ad: a=1, b=null", with pairs in HashMap
		// order; a null map gives "ad: ".
		String msg = line(category, sb.toString());
		switch (level)
		{
			case ERROR:
				Log.e(tag, msg);
				break;
			case WARN:
				Log.w(tag, msg);
				break;
			case INFO:
				Log.i(tag, msg);
				break;
			case DEBUG:
				Log.d(tag, msg);
				break;
			// Any level outside 1 to 4, such as 0 or 9, is written as verbose.
			default:
				Log.v(tag, msg);
				break;
		}
	}

	private static String line(String category, String msg)
	{
		return category + ": " + msg;
	}
}
