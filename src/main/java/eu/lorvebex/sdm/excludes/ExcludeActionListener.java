package eu.lorvebex.sdm.excludes;

import android.os.Parcelable;

/**
 * Receives the choice made in the options dialog for an exclude.
 */
public interface ExcludeActionListener {
    void onExcludeRemoved(Parcelable exclude);

    void onExcludeEdit(Parcelable exclude);
}
