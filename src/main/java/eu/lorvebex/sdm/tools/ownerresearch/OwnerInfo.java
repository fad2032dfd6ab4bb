package eu.lorvebex.sdm.tools.ownerresearch;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The result of researching one file: its location, the apps that own it, whether its owner is
 * unknown, and extras such as "keeper".
 */
public final class OwnerInfo implements Parcelable {
    public static final Parcelable.Creator<OwnerInfo> CREATOR = new Parcelable.Creator<OwnerInfo>() {
        @Override
        public OwnerInfo createFromParcel(Parcel in) {
            return new OwnerInfo(in);
        }

        @Override
        public OwnerInfo[] newArray(int size) {
            return new OwnerInfo[size];
        }
    };
    public final Location location;
    public final File file;
    public final List<Owner> owners = new ArrayList<>();
    public boolean unknownOwner = false;
    public final Bundle extras;

    public OwnerInfo(Location location, File file) {
        this.location = location;
        this.file = file;
        this.extras = new Bundle();
    }

    /**
     * Must read in the order writeToParcel writes.
     */
    private OwnerInfo(Parcel in) {
        location = new Location(LocationType.valueOf(in.readString()), in.readString(), in.readInt() == 1);
        file = new File(in.readString());
        for (int count = in.readInt(); count > 0; count--) {
            owners.add(new Owner(in.readString(), in.readString()));
        }
        unknownOwner = in.readInt() == 1;
        extras = in.readBundle(OwnerInfo.class.getClassLoader());
    }

    /**
     * Gives each owner that is installed the label of its app. Owners that are not installed keep
     * the label the research found.
     */
    public final void load(Context context) {
        PackageManager packageManager = context.getPackageManager();
        for (Owner owner : owners) {
            try {
                owner.label = packageManager.getApplicationLabel(packageManager.getApplicationInfo(owner.packageName, 0)).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Not installed
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(location.type.name());
        dest.writeString(location.prefix);
        dest.writeInt(location.isPrivate ? 1 : 0);
        dest.writeString(file.getAbsolutePath());
        dest.writeInt(owners.size());
        for (Owner owner : owners) {
            dest.writeString(owner.packageName);
            dest.writeString(owner.label);
        }
        dest.writeInt(unknownOwner ? 1 : 0);
        dest.writeBundle(extras);
    }
}
