package eu.lorvebex.sdm.tools;

import android.util.Log;

/**
 * Log output through android.util.Log, gated by a level (android.util.Log's priorities). Debug
 * output is on when the level is DEBUG or lower.
 */
public final class Logger {
	private static final int DEFAULT_LEVEL = Log.INFO;
	private static int level = DEFAULT_LEVEL;

	private Logger() {
	}

	public static boolean isEnabled() {
		return level <= Log.DEBUG;
	}

	public static void setLevel(int newLevel) {
		level = newLevel;
	}

	/**
	 * Marks a new start in the log, naming the level in force.
	 */
	public static void reset() {
		Log.println(Log.INFO, "SDM:Logger", "Log restarted at level " + level);
	}

	public static void verbose(String tag, String message) {
		if (level <= Log.VERBOSE) Log.v(tag, message);
	}

	public static void debug(String tag, String message) {
		if (level <= Log.DEBUG) Log.d(tag, message);
	}

	public static void info(String tag, String message) {
		if (level <= Log.INFO) Log.i(tag, message);
	}

	public static void warn(String tag, String message) {
		if (level <= Log.WARN) Log.w(tag, message);
	}

	public static void error(String tag, String message) {
		Log.e(tag, message);
	}
}
