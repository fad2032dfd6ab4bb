package eu.lorvebex.sdm.tools.ownerresearch;

import android.content.pm.PackageInfo;
import android.os.Environment;

import eu.lorvebex.sdm.SdmContext;
import eu.lorvebex.sdm.tools.Logger;
import eu.lorvebex.sdm.tools.PathUtils;
import eu.lorvebex.sdm.tools.ownerdb.OwnerDatabase;

import java.io.File;
import java.util.List;

public final class SystemAppProcessor extends CsiProcessor {
    public SystemAppProcessor(SdmContext sdmContext, OwnerDatabase ownerDatabase, List<PackageInfo> packageInfos) {
        super(sdmContext, ownerDatabase, packageInfos);
        Logger.debug("SDM:CSISystemApp", "Loaded");
    }

    @Override
    final boolean handles(LocationType locationType) {
        return locationType == LocationType.SYSTEM_APP;
    }

    @Override
    final Location locate(File file) {
        // Anything below the system's app and priv-app directories, not the directories themselves.
        for (String dir : new String[]{"app", "priv-app"}) {
            String prefix = new File(Environment.getRootDirectory(), dir).getAbsolutePath() + "/";
            if (file.getAbsolutePath().startsWith(prefix)) {
                return new Location(LocationType.SYSTEM_APP, prefix, true);
            }
        }
        return null;
    }

    @Override
    final void findOwners(OwnerInfo ownerInfo) {
        // The entry directly below the prefix is an app's apk or its folder: "/system/app/Foo" owns
        // everything below it and belongs to the package whose sourceDir is it or lies inside it.
        String top = ownerInfo.location.prefix + PathUtils.getTopDir(ownerInfo.file.getAbsolutePath().substring(ownerInfo.location.prefix.length()));
        for (PackageInfo packageInfo : packages) {
            if (packageInfo.applicationInfo != null && packageInfo.applicationInfo.sourceDir != null
                    && (packageInfo.applicationInfo.sourceDir.equals(top) || packageInfo.applicationInfo.sourceDir.startsWith(top + "/"))) {
                ownerInfo.owners.add(new Owner(packageInfo.packageName, context.getAppRepo().getLabel(packageInfo.packageName)));
            }
        }
    }
}
