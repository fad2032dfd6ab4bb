package eu.lorvebex.sdm.tools;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A stable id for this install: a random UUID kept in the global preferences from the first call on.
 */
public final class DeviceId {

	private DeviceId() {
	}

	public static synchronized String get(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("global_preferences", Context.MODE_PRIVATE);
		String id = preferences.getString("baseradio.deviceid", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			if (!preferences.edit().putString("baseradio.deviceid", id).commit())
				return null;
		}
		return id;
	}
}
