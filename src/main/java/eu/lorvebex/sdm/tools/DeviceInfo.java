package eu.lorvebex.sdm.tools;

import android.os.Build;

/**
 * A short description of the device for the briefing.
 */
public final class DeviceInfo {

	private DeviceInfo() {
	}

	public static String describe() {
		return Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.PRODUCT + ", " + Build.HARDWARE + ", " + Build.BOARD + ")";
	}
}
