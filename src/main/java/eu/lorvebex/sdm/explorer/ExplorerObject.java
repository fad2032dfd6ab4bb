/*
 * Extends a HybridFile with what the explorer shows per entry: its access level, its owner info
 * and whether that owner is cached. Only the owner crosses a Parcel, written after the
 * HybridFile's own fields and read back in the same order; accessType and ownerCached are not
 * parcelled and take their defaults after unparcelling.
 */
package eu.lorvebex.sdm.explorer;

import android.os.Parcel;
import android.os.Parcelable;

import eu.lorvebex.sdm.tools.fileops.AccessLevel;
import eu.lorvebex.sdm.tools.fileops.HybridFile;
import eu.lorvebex.sdm.tools.ownerresearch.OwnerInfo;

public class ExplorerObject extends HybridFile implements Parcelable {

	AccessLevel accessType;
	OwnerInfo owner;
	boolean ownerCached = false;

	protected ExplorerObject(Parcel in) {
		super(in);
		owner = in.readParcelable(OwnerInfo.class.getClassLoader());
	}

    public ExplorerObject(HybridFile file) {
        super(file);
    }

    public static final Parcelable.Creator CREATOR = new ExplorerObjectCreator();


	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(this.owner, 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
