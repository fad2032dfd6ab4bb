package eu.lorvebex.sdm.explorer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds ExplorerObject from a Parcel, with arrays typed as ExplorerObject.
 */
final class ExplorerObjectCreator implements Parcelable.Creator {
	@Override
	public Object createFromParcel(Parcel source) {
		return new ExplorerObject(source);
	}

	@Override
	public Object[] newArray(int size) {
		return new ExplorerObject[size];
	}
}
