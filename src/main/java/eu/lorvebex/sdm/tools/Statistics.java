/*
 * Keeps a running total of freed bytes in the given preferences.
 */
package eu.lorvebex.sdm.tools;

import android.content.SharedPreferences;

/**
 * Running totals kept in the preferences.
 */
public final class Statistics {
	private final SharedPreferences preferences;

	public Statistics(SharedPreferences preferences) {
		this.preferences = preferences;
	}

	/**
	 * Synchronized so concurrent calls on this instance can't read the same old total and lose an
	 * addition.
	 */
	public final synchronized void addFreedSpace(long bytes) {
		preferences.edit().putLong("statistics.freedspace", preferences.getLong("statistics.freedspace", 0) + bytes).apply();
	}
}
