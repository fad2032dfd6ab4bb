/*
 * Gets the system storage service and looks up its getVolumeList method by reflection, keeping
 * both in final fields. Any failure leaves the constructor as the original throwable, not wrapped.
 */
package eu.lorvebex.sdm.tools.filesystem;

import android.content.Context;
import android.os.storage.StorageManager;

import java.lang.reflect.Method;

@SuppressWarnings("WeakerAccess")
public final class VolumeListAccess {
	final StorageManager storageManager;
	final Method volumeListMethod;

	public VolumeListAccess(Context context) {
		try {
			storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			volumeListMethod = storageManager.getClass().getMethod("getVolumeList");
		} catch (Throwable throwable) {
			// Written as a throw so the compiler accepts the final fields as unassigned on this
			// path; sneakyThrow throws before it could return.
			throw sneakyThrow(throwable);
		}
	}

	// Rethrows any throwable, checked or not, without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
