/*
 * Android calls this when unparceling: each object comes from FileSystem's Parcel constructor, and
 * newArray gives arrays of that type.
 */
package eu.lorvebex.sdm.tools.filesystem;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds FileSystem objects from a Parcel.
 */
final class FileSystemCreator implements Parcelable.Creator<FileSystem> {
	@Override
	public final FileSystem createFromParcel(Parcel parcel) {
		return new FileSystem(parcel);
	}

	@Override
	public final FileSystem[] newArray(int size) {
		return new FileSystem[size];
	}
}
