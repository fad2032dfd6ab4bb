/*
 * Matches files on shared storage and finds their owners through the owner database's SDCARD
 * entries. The locate method tries the storage manager's sdcard roots first, then two fixed
 * fallback folders. It skips Android/data and Android/obb paths, leaving them unmatched here.
 * findOwners makes the path relative to the prefix, then climbs toward the root until some path
 * has database entries. It adds every owner listed there and sets the keeper extra when an entry
 * holds a keeper item.
 */
package eu.lorvebex.sdm.tools.ownerresearch;

import android.content.pm.PackageInfo;

import eu.lorvebex.sdm.SdmContext;
import eu.lorvebex.sdm.tools.Logger;
import eu.lorvebex.sdm.tools.PathUtils;
import eu.lorvebex.sdm.tools.ownerdb.IndexEntry;
import eu.lorvebex.sdm.tools.ownerdb.IndexItem;
import eu.lorvebex.sdm.tools.ownerdb.OwnerDatabase;
import eu.lorvebex.sdm.tools.ownerdb.StorageKind;

import java.io.File;
import java.util.List;

public final class SdcardProcessor extends CsiProcessor {
    private static final File legacyStorageDir = new File("/storage/emulated/legacy/");
    private static final File emulatedDir = new File("/mnt/shell/emulated/");

    public SdcardProcessor(SdmContext sdmContext, OwnerDatabase ownerDatabase, List<PackageInfo> packageInfos) {
        super(sdmContext, ownerDatabase, packageInfos);
        Logger.debug("SDM:CSISdcard", "Loaded");
    }

    @Override
    final boolean handles(LocationType locationType) {
        return locationType == LocationType.SDCARD;
    }

    @Override
    final Location locate(File file) {
        // Match against automatic mount points
        for (File sdcard : context.getStorageManager().getSdcards()) {
            // Excludes the root itself and its Android/obb and Android/data subfolders. The first
            // sdcard root that matches wins.
            if (file.getAbsolutePath().startsWith(sdcard.getAbsolutePath() + "/")
                    && !file.getAbsolutePath().equals(sdcard.getAbsolutePath())
                    && !file.getAbsolutePath().startsWith(sdcard.getAbsolutePath() + "/Android/obb/")
                    && !file.getAbsolutePath().startsWith(sdcard.getAbsolutePath() + "/Android/data/")
                    ) {
                return new Location(LocationType.SDCARD, sdcard.getAbsolutePath() + "/", false);
            }
        }

        // Fallback for the legacy storage folder
        if (file.getAbsolutePath().startsWith(legacyStorageDir.getAbsolutePath() + "/")
                && !file.getAbsolutePath().equals(legacyStorageDir.getAbsolutePath())
                && !file.getAbsolutePath().startsWith(legacyStorageDir + "/Android/obb/")
                && !file.getAbsolutePath().startsWith(legacyStorageDir + "/Android/data/")
                ) {
            return new Location(LocationType.SDCARD, legacyStorageDir.getAbsolutePath() + "/", false);
        }

        // Fallback for the emulated folder
        if (file.getAbsolutePath().startsWith(emulatedDir.getAbsolutePath() + "/")
                && !file.getAbsolutePath().equals(emulatedDir.getAbsolutePath())
                && !file.getParent().equals(emulatedDir.getAbsolutePath())
                && !file.getAbsolutePath().contains("/asec/")
                && !file.getAbsolutePath().contains("/obb/")
                && !file.getAbsolutePath().contains("/Android/obb/")
                && !file.getAbsolutePath().contains("/Android/data/")
                ) {
            // The prefix includes the first folder below the emulated folder and has no trailing
            // slash. For example, /mnt/shell/emulated/0/Download/a gives /mnt/shell/emulated/0,
            // which is why findOwners strips a leading slash.
            String prefix = emulatedDir.getAbsolutePath();
            String basepath = file.getAbsolutePath().replace(emulatedDir.getAbsolutePath() + "/", "");
            basepath = PathUtils.getTopDir(basepath);
            return new Location(LocationType.SDCARD, prefix + "/" + basepath, false);
        }
        return null;
    }

    @Override
    final void findOwners(OwnerInfo ownerInfo) {
        // Removing the prefix leaves a path relative to the storage root, e.g.
        // Download/app/cache/x.
        String path = ownerInfo.file.getAbsolutePath().replace(ownerInfo.location.prefix, "");
        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        // Tries the deepest path first, then each parent, e.g. Download/app/cache/x,
        // Download/app/cache, Download/app and Download. The loop stops at the first path with
        // entries, or finds no owner once getParent yields null.
        while (path != null) {
            List<IndexEntry> results = index.getEntries(StorageKind.SDCARD).get(path);
            if (results == null) {
                path = PathUtils.getParent(path);
            } else {
                for (IndexEntry indexEntry : results) {
                    Owner owner = new Owner(indexEntry.packageName, indexEntry.getLabel());
                    ownerInfo.owners.add(owner);
                    // Once the keeper flag is true, later entries are not scanned for keeper
                    // items.
                    if (!ownerInfo.extras.getBoolean("keeper")) {
                        boolean foundKeeper = false;
                        for (IndexItem indexItem : indexEntry.getItems()) {
                            if (indexItem.keeper) {
                                foundKeeper = true;
                                break;
                            }
                        }
                        if (foundKeeper) {
                            ownerInfo.extras.putBoolean("keeper", true);
                        }
                    }
                }
                // Only the deepest path that has entries adds owners. Shallower matches are never
                // consulted.
                break;
            }
        }
    }
}
