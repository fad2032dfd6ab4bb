/*
 * Matches files below Android/data on each storage the storage manager lists and finds their
 * owners through the base class's findTopDirOwner; handles limits it to PUBLIC_DATA locations.
 */
package eu.lorvebex.sdm.tools.ownerresearch;

import android.content.pm.PackageInfo;

import eu.lorvebex.sdm.SdmContext;
import eu.lorvebex.sdm.tools.Logger;
import eu.lorvebex.sdm.tools.ownerdb.OwnerDatabase;

import java.io.File;
import java.util.List;

public final class PublicDataProcessor extends CsiProcessor {
    public PublicDataProcessor(SdmContext sdmContext, OwnerDatabase ownerDatabase, List<PackageInfo> packageInfos) {
        super(sdmContext, ownerDatabase, packageInfos);
        Logger.debug("SDM:CSIPublicData", "Loaded");
    }

    @Override
    final boolean handles(LocationType locationType) {
        return locationType == LocationType.PUBLIC_DATA;
    }

    @Override
    final Location locate(File file) {
        // Anything below Android/data of a storage; the Android/data folder itself is not matched.
        for (File sdcard : context.getStorageManager().getSdcards()) {
            String prefix = sdcard.getAbsolutePath() + "/Android/data/";
            // Storages are tried in listed order and the first match wins:
            // <sdcard>/Android/data/com.x/cache/a gives the prefix <sdcard>/Android/data/.
            if (file.getAbsolutePath().startsWith(prefix)) {
                // Public storage, so isPrivate is false.
                return new Location(LocationType.PUBLIC_DATA, prefix, false);
            }
        }
        // null when no listed storage holds the file.
        return null;
    }

    /*
     *  The first folder below the prefix is named after its package
     */
    @Override
    final void findOwners(OwnerInfo ownerInfo) {
        findTopDirOwner(ownerInfo);
    }
}
