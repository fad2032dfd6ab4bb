/*
 * Base class for the location processors. Each subclass reports the LocationType it handles. Its
 * locate method maps a file to a Location, returning null when the file is outside its area. Its
 * findOwners method adds owners to an OwnerInfo. All processors share the context, the owner
 * database and the installed package list given at construction.
 */
package eu.lorvebex.sdm.tools.ownerresearch;

import android.content.pm.PackageInfo;

import eu.lorvebex.sdm.SdmContext;
import eu.lorvebex.sdm.tools.PathUtils;
import eu.lorvebex.sdm.tools.ownerdb.OwnerDatabase;

import java.io.File;
import java.util.List;

public abstract class CsiProcessor {
    final SdmContext context;
    final OwnerDatabase index;
    final List<PackageInfo> packages;

    public CsiProcessor(SdmContext sdmContext, OwnerDatabase ownerDatabase, List<PackageInfo> packageInfos) {
        context = sdmContext;
        index = ownerDatabase;
        packages = packageInfos;
    }

    abstract boolean handles(LocationType locationType);
    abstract Location locate(File file);
    abstract void findOwners(OwnerInfo ownerInfo);

    /**
     * Adds the installed package named by the first folder below the location's prefix.
     */
    final void findTopDirOwner(OwnerInfo ownerInfo) {
        // Cuts the prefix from the absolute path before taking the top folder. The location's
        // prefix must begin the path, e.g. /p/com.example/x with prefix /p/ leaves com.example/x.
        // A prefix longer than the path makes substring throw.
        String packageName = PathUtils.getTopDir(ownerInfo.file.getAbsolutePath().substring(ownerInfo.location.prefix.length()));
        for (PackageInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(packageName)) {
                ownerInfo.owners.add(new Owner(packageInfo.packageName, context.getAppRepo().getLabel(packageInfo.packageName)));
                // Only the first package with that name is added.
                break;
            }
        }
    }
}
