/*
 * Matches files below this app's native-library parent folder and names as owners the installed
 * packages whose native library folder holds them. The locate step only matches before Lollipop.
 * It uses the parent of this app's own nativeLibraryDir as the prefix. findOwners ignores that
 * prefix and compares every package's nativeLibraryDir with the file path.
 */
package eu.lorvebex.sdm.tools.ownerresearch;

import android.content.pm.PackageInfo;

import eu.lorvebex.sdm.SdmContext;
import eu.lorvebex.sdm.tools.AndroidVersion;
import eu.lorvebex.sdm.tools.Logger;
import eu.lorvebex.sdm.tools.ownerdb.OwnerDatabase;

import java.io.File;
import java.util.List;

public final class AppLibProcessor extends CsiProcessor {
    public AppLibProcessor(SdmContext sdmContext, OwnerDatabase ownerDatabase, List<PackageInfo> packageInfos) {
        super(sdmContext, ownerDatabase, packageInfos);
        Logger.debug("SDM:CSIAppLib", "Loaded");
    }

    @Override
    final boolean handles(LocationType locationType) {
        return locationType == LocationType.APPLIB;
    }

    @Override
    final Location locate(File file) {
        if (!AndroidVersion.isLollipopOrLater()) {
            // Takes the parent of this app's own library folder, e.g. a nativeLibraryDir of
            // /x/y/lib gives the prefix /x/y.
            String libPrefix = new File(context.context.getApplicationInfo().nativeLibraryDir).getParent();
            // The appended slash keeps a sibling such as /x/yz from matching the prefix /x/y.
            if (file.getAbsolutePath().startsWith(libPrefix + "/")
                    && !file.getAbsolutePath().equals(libPrefix)) {
                return new Location(LocationType.APPLIB, libPrefix + "/", true);
            }
        }
        return null;
    }

    @Override
    final void findOwners(OwnerInfo ownerInfo) {
        for (PackageInfo packageInfo : packages) {
            if (packageInfo.applicationInfo != null) {
                // Matches the library folder itself or anything below it. The slash stops /x/lib2
                // from matching /x/lib. There is no break, so every package whose folder matches
                // is added.
                if (
                        ownerInfo.file.getAbsolutePath().equals(packageInfo.applicationInfo.nativeLibraryDir) ||
                        ownerInfo.file.getAbsolutePath().startsWith(packageInfo.applicationInfo.nativeLibraryDir + "/")) {
                    ownerInfo.owners.add(new Owner(packageInfo.packageName, context.getAppRepo().getLabel(packageInfo.packageName)));
                }
            }
        }
    }
}
