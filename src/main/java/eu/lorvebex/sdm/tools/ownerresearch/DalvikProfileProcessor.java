/*
 * On Lollipop and later, matches files under <data>/dalvik-cache/profiles. findOwners names as
 * owner the installed package whose name equals the file name. On earlier versions locate never
 * matches, so this processor is never chosen.
 */
package eu.lorvebex.sdm.tools.ownerresearch;

import android.content.pm.PackageInfo;
import android.os.Environment;

import eu.lorvebex.sdm.SdmContext;
import eu.lorvebex.sdm.tools.AndroidVersion;
import eu.lorvebex.sdm.tools.Logger;
import eu.lorvebex.sdm.tools.ownerdb.OwnerDatabase;

import java.io.File;
import java.util.List;

public final class DalvikProfileProcessor extends CsiProcessor {
    public DalvikProfileProcessor(SdmContext sdmContext, OwnerDatabase ownerDatabase, List<PackageInfo> packageInfos) {
        super(sdmContext, ownerDatabase, packageInfos);
        Logger.debug("SDM:CSIDalvikProfile", "Loaded");
    }

    @Override
    final boolean handles(LocationType locationType) {
        return locationType == LocationType.DALVIK_PROFILE;
    }

    @Override
    final Location locate(File file) {
        if (AndroidVersion.isLollipopOrLater()) {
            // Resolves to <data>/dalvik-cache/profiles. The appended slash below excludes the
            // folder itself and its siblings.
            File dalvikPath = new File(Environment.getDataDirectory(),"dalvik-cache/profiles");
            if (file.getAbsolutePath().startsWith(dalvikPath.getAbsolutePath() + "/")
                    && !file.getAbsolutePath().equals(dalvikPath.getAbsolutePath())) {
                return new Location(LocationType.DALVIK_PROFILE, dalvikPath.getAbsolutePath() + "/", true);
            }
        }
        return null;
    }

    /*
     *  Profile files are named after their package
     */
    @Override
    final void findOwners(OwnerInfo ownerInfo) {
        for (PackageInfo packageInfo : packages) {
            // This is an exact match on the whole file name, e.g. profiles/com.example gives
            // com.example. A name with any extra suffix finds no owner. The search stops at the
            // first match.
            if (packageInfo.packageName.equals(ownerInfo.file.getName())) {
                Owner owner = new Owner(packageInfo.packageName, context.getAppRepo().getLabel(packageInfo.packageName));
                ownerInfo.owners.add(owner);
                break;
            }
        }
    }
}
