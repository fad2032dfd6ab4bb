/*
 * A Parcelable wrapper whose identity is its path: equals and hashCode look only at path, which
 * lets lists find and drop an exclude by its text.
 */
package eu.lorvebex.sdm.excludes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A path the tools leave alone: any file whose absolute path contains it is excluded.
 */
public class Exclude implements Parcelable {
    public static final Creator<Exclude> CREATOR = new Creator<Exclude>() {
        @Override
        public Exclude createFromParcel(Parcel in) {
            // Reads the single string writeToParcel wrote, so the two must stay in step.
            return new Exclude(in.readString());
        }

        @Override
        public Exclude[] newArray(int size) {
            return new Exclude[size];
        }
    };
    public String path;

    public Exclude(String path) {
        this.path = path;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Exclude && path.equals(((Exclude) o).path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
    }
}
