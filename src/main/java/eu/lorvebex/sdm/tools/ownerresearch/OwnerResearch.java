/*
 * Resolves which installed packages own a file. The constructor builds the processors in a fixed
 * order, all sharing one owner database and package list. research first calls locate, where the
 * first processor in that order to claim the file sets its Location. The first processor handling
 * that location's type then fills the OwnerInfo. The order therefore decides which processor wins
 * when several would match a path.
 */
package eu.lorvebex.sdm.tools.ownerresearch;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import eu.lorvebex.sdm.SdmContext;
import eu.lorvebex.sdm.tools.Logger;
import eu.lorvebex.sdm.tools.ownerdb.OwnerDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class OwnerResearch {
    private final List<CsiProcessor> processors = new ArrayList<>();
    private OwnerDatabase index;

    public OwnerResearch(SdmContext sdmContext) {
        index = OwnerDatabase.getInstance(sdmContext);
        // The GET_SHARED_LIBRARY_FILES flag asks PackageManager to fill in each package's shared
        // library files.
        List<PackageInfo> packages = sdmContext.getAppRepo().getInstalledPackages(PackageManager.GET_SHARED_LIBRARY_FILES);
        // With no installed packages no processor is added. locate then returns UNKNOWN for every
        // file, and research finds no owner.
        if (!packages.isEmpty()) {
            processors.add(new SdcardProcessor(sdmContext, index, packages));
            processors.add(new PublicDataProcessor(sdmContext, index, packages));
            processors.add(new PublicObbProcessor(sdmContext, index, packages));
            processors.add(new PrivateDataProcessor(sdmContext, index, packages));
            processors.add(new SystemAppProcessor(sdmContext, index, packages));
            processors.add(new AppLibProcessor(sdmContext, index, packages));
            processors.add(new DalvikDexProcessor(sdmContext, index, packages));
            processors.add(new DalvikProfileProcessor(sdmContext, index, packages));
        } else {
            Logger.error("SDM:OwnerForensics", "ERROR: Installed app list is empty, will not add any CSI processors");
        }
    }

    public final Location locate(File file) {
        Location location = null;
        for (CsiProcessor processor : processors) {
            location = processor.locate(file);
            if (location != null) {
                break;
            }
        }
        // A file no processor claims gets an UNKNOWN location with an empty prefix.
        if (location == null) {
            location = new Location(LocationType.UNKNOWN, "", false);
            Logger.debug("SDM:OwnerForensics", "Unknown location:" + file.getAbsolutePath());
        }
        return location;
    }

    public final OwnerInfo research(File file) {
        // The STOPWATCH logs time the locate step and the owner search separately.
        long now = System.currentTimeMillis();

        Location location = locate(file);

        Logger.verbose("STOPWATCH", "time:" + (System.currentTimeMillis() - now));
        OwnerInfo info = new OwnerInfo(location, file);

        now = System.currentTimeMillis();
        // Only the first processor whose handles check is true runs. Later handlers of the same
        // type are never consulted.
        for (CsiProcessor processor : processors) {
            if (processor.handles(location.type)) {
                processor.findOwners(info);
                break;
            }
        }
        Logger.verbose("STOPWATCH", location.type + ":" + (System.currentTimeMillis() - now) + ":" + file.getAbsolutePath());

        for (Owner owner : info.owners) {
            Logger.verbose("SDM:OwnerForensics", "Matched " + file.getAbsolutePath() + " to " + owner.packageName);
        }
        if (info.unknownOwner) {
            Logger.verbose("SDM:OwnerForensics", file.getAbsolutePath() + " has an unknown Owner");
        }

        return info;
    }
}
