/*
 * Matches files below the apps' private data folders and finds their owners through the base
 * class's findTopDirOwner; handles limits it to PRIVATE_DATA locations.
 */
package eu.lorvebex.sdm.tools.ownerresearch;

import android.content.pm.PackageInfo;

import eu.lorvebex.sdm.SdmContext;
import eu.lorvebex.sdm.tools.Logger;
import eu.lorvebex.sdm.tools.ownerdb.OwnerDatabase;

import java.io.File;
import java.util.List;

public final class PrivateDataProcessor extends CsiProcessor {
    public PrivateDataProcessor(SdmContext sdmContext, OwnerDatabase ownerDatabase, List<PackageInfo> packageInfos) {
        super(sdmContext, ownerDatabase, packageInfos);
        Logger.debug("SDM:CSIPrivateData", "Loaded");
    }

    @Override
    final boolean handles(LocationType locationType) {
        return locationType == LocationType.PRIVATE_DATA;
    }

    @Override
    final Location locate(File file) {
        // The apps' own folders in the data directory, <data>/data/<package>/...
        String prefix = new File(context.getDataPath(), "data").getAbsolutePath() + "/";
        // The trailing slash keeps a sibling such as <data>/database from matching, and the
        // <data>/data folder itself does not match either.
        if (file.getAbsolutePath().startsWith(prefix)) {
            // Marked private, unlike the processors for public storage.
            return new Location(LocationType.PRIVATE_DATA, prefix, true);
        }
        // null when the file lies outside the data folders.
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
