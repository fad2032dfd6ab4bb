/*
 * Matches files below Android/obb on each storage the storage manager lists and finds their owners
 * through the base class's findTopDirOwner; handles limits it to PUBLIC_OBB locations.
 */
package eu.lorvebex.sdm.tools.ownerresearch;

import android.content.pm.PackageInfo;

import eu.lorvebex.sdm.SdmContext;
import eu.lorvebex.sdm.tools.Logger;
import eu.lorvebex.sdm.tools.ownerdb.OwnerDatabase;

import java.io.File;
import java.util.List;

public final class PublicObbProcessor extends CsiProcessor {
    public PublicObbProcessor(SdmContext sdmContext, OwnerDatabase ownerDatabase, List<PackageInfo> packageInfos) {
        super(sdmContext, ownerDatabase, packageInfos);
        Logger.debug("SDM:CSIPublicObb", "Loaded");
    }

    @Override
    final boolean handles(LocationType locationType) {
        return locationType == LocationType.PUBLIC_OBB;
    }

    @Override
    final Location locate(File file) {
        // Anything below Android/obb of a storage; the Android/obb folder itself is not matched.
        for (File sdcard : context.getStorageManager().getSdcards()) {
            String prefix = sdcard.getAbsolutePath() + "/Android/obb/";
            // Storages are tried in listed order and the first match wins:
            // <sdcard>/Android/obb/com.x/main.obb gives the prefix <sdcard>/Android/obb/.
            if (file.getAbsolutePath().startsWith(prefix)) {
                // Public storage, so isPrivate is false.
                return new Location(LocationType.PUBLIC_OBB, prefix, false);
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
