/*
 * Rebuilds HybridFile objects from a Parcel and allocates typed HybridFile arrays for Android
 * parceling.
 */
package eu.lorvebex.sdm.tools.fileops;

import android.os.Parcel;
import android.os.Parcelable;

final class HybridFileCreator implements Parcelable.Creator {
    @Override
    public Object createFromParcel(Parcel source) {
        return new HybridFile(source);
    }

    @Override
    public Object[] newArray(int size) {
        return new HybridFile[size];
    }
}
