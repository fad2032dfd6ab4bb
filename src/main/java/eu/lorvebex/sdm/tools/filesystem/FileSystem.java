/*
 * Describes one mounted volume (its mount point, block device, filesystem type, label, sizes and
 * mount options) and carries it across a Parcel. writeToParcel writes ten fields in a fixed order,
 * and the Parcel constructor reads them back in that same order. documentsProviderUri and the
 * writable cache are not written, so they come back null after unparceling. isWritable probes the
 * mount point once and keeps the answer.
 */
package eu.lorvebex.sdm.tools.filesystem;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class FileSystem implements Parcelable {
    public static final Parcelable.Creator CREATOR = new FileSystemCreator();
    boolean covered = false;
    public Uri documentsProviderUri;
    public VolumeType location = VolumeType.UNKNOWN;
    public StorageType securityType = StorageType.UNKNOWN;
    public long size = 0L;
    public long usedSpace = 0L;
    /**
     * Mount option strings; isReadOnly looks for the plain "ro" entry.
     */
    public Set options = new HashSet<String>();
    public String blockDevice;
    public FilesystemType fileSystemType = FilesystemType.UNKNOWN;
    public String label;
    public File mountPoint;
    /**
     * Null until isWritable first runs, then holds the cached probe result.
     */
    private Boolean writableCache;

    public FileSystem() {
    }

    protected FileSystem(Parcel parcel) {
        this.covered = (Boolean) parcel.readValue(Boolean.class.getClassLoader());
        // Enum names are written with name() and restored with valueOf, so a name that no constant
        // matches fails to unparcel.
        this.location = VolumeType.valueOf(parcel.readString());
        this.securityType = StorageType.valueOf(parcel.readString());
        this.size = parcel.readLong();
        this.usedSpace = parcel.readLong();
        ArrayList arrayList = new ArrayList();
        parcel.readStringList(arrayList);
        this.options.addAll(arrayList);
        this.mountPoint = new File(parcel.readString());
        this.fileSystemType = FilesystemType.valueOf(parcel.readString());
        this.label = parcel.readString();
        this.blockDevice = parcel.readString();
    }

    @Override
    public String toString() {
        return "mLocation:" + this.location.name() + " | mIsCovered:" + this.covered + " | mSecurityType:" + this.securityType.name() + " | mSize:" + this.size + " | mUsed:" + this.usedSpace + " | mBlockDevice:" + this.blockDevice + " | fileSystemType:" + this.fileSystemType.toString() + " | mLabel:" + this.label + " | mMountpoint:" + this.mountPoint.getAbsolutePath() + " | mOptions:" + this.options.toString() + " | mDocumentsProviderUri:" + this.documentsProviderUri;
    }

    public final void addOptions(String[] options) {
        for (String option : options) {
            this.options.add(option);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeValue(this.covered);
        parcel.writeString(this.location.name());
        parcel.writeString(this.securityType.name());
        parcel.writeLong(this.size);
        parcel.writeLong(this.usedSpace);
        parcel.writeStringList(new ArrayList(this.options));
        // mountPoint, location, securityType and fileSystemType must be non-null here, as each is
        // dereferenced.
        parcel.writeString(this.mountPoint.getAbsolutePath());
        parcel.writeString(this.fileSystemType.name());
        parcel.writeString(this.label);
        parcel.writeString(this.blockDevice);
    }

    public final boolean isReadOnly() {
        return this.options.contains("ro");
    }

    public final boolean isWritable() {
        if (this.writableCache == null) {
            // A random UUID name avoids clashing with an existing entry; the probe directory is
            // removed only if mkdir made it, and a failed mkdir caches false for the object's
            // lifetime.
            File file = new File(this.mountPoint, UUID.randomUUID().toString());
            this.writableCache = file.mkdir();
            if (this.writableCache) {
                file.delete();
            }
        }
        return this.writableCache;
    }

}
