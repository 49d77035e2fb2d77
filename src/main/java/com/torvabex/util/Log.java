package com.torvabex.util;

/**
 * Wraps android.util.Log and prints a message only when its level is at or above level, in the
 * order VERBOSE < DEBUG < WARNING < ERROR.
 */
public class Log {

	public enum Level {
		VERBOSE, DEBUG, WARNING, ERROR
	}

	/**
	 * Set from the manifest meta-data in IzicabActivity.initMetaData.
	 */
	public static Level level = Level.WARNING;

	public static void v(String tag, String msg) {
		if (Level.VERBOSE.compareTo(level) >= 0)
			android.util.Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (Level.DEBUG.compareTo(level) >= 0)
			android.util.Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (Level.WARNING.compareTo(level) >= 0)
			android.util.Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (Level.ERROR.compareTo(level) >= 0)
			android.util.Log.e(tag, msg);
	}

}
