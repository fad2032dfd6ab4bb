/*
 * Finds owners of compiled code in the dalvik-cache. The locate method chooses cache folders by
 * Android version: the 32- and 64-bit per-ABI folders under the data directory on Lollipop and
 * later, otherwise the download-cache and data dalvik-cache folders. findOwners first derives
 * possible source files from the cache file name and looks for a package whose sourceDir equals
 * one of them. Failing that, it marks minimode.dex and ART boot images as having an unknown owner.
 * It also rebuilds @-separated names into paths and tries each segment as a package name. Finally
 * it marks the owner unknown if any candidate source still exists on disk.
 */
package eu.lorvebex.sdm.tools.ownerresearch;

import android.content.pm.PackageInfo;
import android.os.Environment;

import eu.lorvebex.sdm.SdmContext;
import eu.lorvebex.sdm.tools.AndroidVersion;
import eu.lorvebex.sdm.tools.Logger;
import eu.lorvebex.sdm.tools.PathUtils;
import eu.lorvebex.sdm.tools.VmType;
import eu.lorvebex.sdm.tools.cpu.CpuArch;
import eu.lorvebex.sdm.tools.cpu.CpuInfo;
import eu.lorvebex.sdm.tools.ownerdb.OwnerDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class DalvikDexProcessor extends CsiProcessor {
    public DalvikDexProcessor(SdmContext sdmContext, OwnerDatabase ownerDatabase, List<PackageInfo> packageInfos) {
        super(sdmContext, ownerDatabase, packageInfos);
        Logger.debug("SDM:CSIDalvikDex", "Loaded");
    }

    @Override
    final boolean handles(LocationType locationType) {
        return locationType == LocationType.DALVIK_DEX;
    }

    @Override
    final Location locate(File file) {
        if (AndroidVersion.isLollipopOrLater()) {
            // On an x86 device these are <data>/dalvik-cache/x86 and <data>/dalvik-cache/x86_64.
            File cacheDir = new File(Environment.getDataDirectory(),"dalvik-cache/" + abiDirName());
            File cacheDir64 = new File(Environment.getDataDirectory(), "dalvik-cache/" + abi64DirName());
            // The 32-bit folder is tried first. The appended slash keeps .../arm from matching a
            // file in .../arm64.
            if (file.getAbsolutePath().startsWith(cacheDir.getAbsolutePath() + "/")
                    && !file.getAbsolutePath().equals(cacheDir.getAbsolutePath())) {
                return new Location(LocationType.DALVIK_DEX, cacheDir.getAbsolutePath() + "/", true);
            } else if (file.getAbsolutePath().startsWith(cacheDir64.getAbsolutePath() + "/")
                    && !file.getAbsolutePath().equals(cacheDir64.getAbsolutePath())) {
                return new Location(LocationType.DALVIK_DEX, cacheDir64.getAbsolutePath() + "/", true);
            }
        } else {
            // Before Lollipop the download-cache folder is checked ahead of the data one.
            File cacheDirDownload = new File(Environment.getDownloadCacheDirectory(), "dalvik-cache");
            File cacheDir = new File(Environment.getDataDirectory(), "dalvik-cache");
            if (file.getAbsolutePath().startsWith(cacheDirDownload.getAbsolutePath() + "/")
                    && !file.getAbsolutePath().equals(cacheDirDownload.getAbsolutePath())) {
                return new Location(LocationType.DALVIK_DEX, cacheDirDownload.getAbsolutePath() + "/", true);
            }
            if (file.getAbsolutePath().startsWith(cacheDir.getAbsolutePath() + "/")
                    && !file.getAbsolutePath().equals(cacheDir.getAbsolutePath())) {
                return new Location(LocationType.DALVIK_DEX, cacheDir.getAbsolutePath() + "/", true);
            }
        }
        return null;
    }

    @Override
    final void findOwners(OwnerInfo ownerInfo) {
        // Stays null unless some package's sourceDir equals a candidate.
        String packageCandidate = null;
        // Receives the first parent of the rebuilt path and is used only when no segment names a
        // package.
        String treePath = null;

        // The returned list is mutable, so the @ branch below can append to it. An unrecognized
        // suffix yields an empty list.
        List<File> dexCandidates = candidateDexOrigins(context, ownerInfo.file.getName());
        if (!dexCandidates.isEmpty()) {
            // The first package whose source matches a candidate wins
            search:
            for (PackageInfo packageInfo : packages) {
                if (packageInfo.applicationInfo != null) {
                    for (File candidate : dexCandidates) {
                        // This is an exact string comparison against the package's base sourceDir.
                        if (candidate.getAbsolutePath().equals(packageInfo.applicationInfo.sourceDir)) {
                            packageCandidate = packageInfo.packageName;
                            break search;
                        }
                    }
                }
            }
        }
        if (packageCandidate == null) {
            File file = ownerInfo.file;
            Logger.info("SDM:CSIDalvikDex", "INS:" + file.getAbsolutePath() + " " + file.getName().contains("boot.art"));
            // minimode.dex matches under any VM type. .art and .oat names, boot images included,
            // match only under ART. This branch only sets the flag; the existence check below
            // still runs afterwards.
            if (file.getName().equals("minimode.dex") ||

                    (context.getVmType() == VmType.ART
                            && (file.getName().contains("boot.art")
                            || file.getName().endsWith(".art")))
                    ||

                    (context.getVmType() == VmType.ART
                            && (file.getName().contains("boot.oat")
                            || file.getName().endsWith(".oat")))
                    ) {
                Logger.debug("SDM:CSIDalvikDex", ownerInfo.file.getAbsolutePath() + " default unknown owner!");
                ownerInfo.unknownOwner = true;
            } else if (ownerInfo.file.getName().contains("@")) {
                String rebuiltPath = "/" + ownerInfo.file.getName().replace("@", "/");

                // Walks from the full path upward, testing each last segment as a package name,
                // e.g. classes.dex, then com.example-1.apk, app and data. Every match is added.
                // The loop ends once PathUtils.getParent yields null.
                while (rebuiltPath != null) {
                    int lastSlash = rebuiltPath.lastIndexOf("/");
                    if (lastSlash != -1 && lastSlash < rebuiltPath.length()) {
                        String lastSegment = rebuiltPath.substring(lastSlash + 1, rebuiltPath.length());
                        // The last segment is empty when the path ends in a slash, as the root "/"
                        // does.
                        if (!lastSegment.isEmpty()) {
                            for (PackageInfo packageInfo : packages) {
                                if (packageInfo.packageName.equals(lastSegment)) {
                                    ownerInfo.owners.add(new Owner(packageInfo.packageName, context.getAppRepo().getLabel(packageInfo.packageName)));
                                }
                            }
                        }
                    }
                    rebuiltPath = PathUtils.getParent(rebuiltPath);
                    // Only the first parent is kept, e.g. /data/app/com.example-1.apk in the
                    // example above.
                    treePath = treePath == null ? rebuiltPath : treePath;
                }

                if (ownerInfo.owners.isEmpty()) {
                    // No owner matched, also check the first parent of the reconstructed path
                    dexCandidates.add(new File(treePath));
                }
            }

            for (File candidate : dexCandidates) {
                Logger.verbose("SDM:CSIDalvikDex", "dexoriginpath:" + candidate.getAbsolutePath());
            }

            // The method returns at the first existing candidate. If none exists, the owners found
            // so far, possibly none, stand with no unknown flag added here.
            for (File possibleDexOriginFile : dexCandidates) {
                if (possibleDexOriginFile.exists()) {
                    Logger.debug("SDM:CSIDalvikDex", possibleDexOriginFile.getAbsolutePath() + " exists, unknown owner!");
                    ownerInfo.unknownOwner = true;
                    return;
                }
            }
        } else {
            // A match through sourceDir yields exactly one owner.
            ownerInfo.owners.add(new Owner(packageCandidate, context.getAppRepo().getLabel(packageCandidate)));
        }
    }

    /*
     *  Evaluates paths to a possible dex origin apk
     */
    private static ArrayList<File> candidateDexOrigins(SdmContext sdmContext, String file) {
        ArrayList<File> possibleDexOrigins = new ArrayList<>();

        // Stays -1 for any name without a known suffix, and the method then returns an empty list.
        int extIndex = -1;

        // classes.dex path
        // @data@app@com.google.android.youtube.apk@classes.dex
        if (file.endsWith("@classes.dex")) {
            extIndex = file.lastIndexOf("@classes.dex");
        } else if (file.endsWith("@classes.odex")) {
            extIndex = file.lastIndexOf("@classes.odex");
        } else if (file.endsWith("@classes.oat")) {
            extIndex = file.lastIndexOf("@classes.oat");
        }
        // classes.dex file
        // com.google.android.youtube.apk.dex
        else if (file.endsWith(".dex")) {
            extIndex = file.lastIndexOf(".dex");
        } else if (file.endsWith(".odex")) {
            extIndex = file.lastIndexOf(".odex");
        }
        // com.shazam.android.apk.oat
        else if (file.endsWith(".oat")) {
            extIndex = file.lastIndexOf(".oat");
        }

        // extIndex needs to be set, otherwise we have no valid dalvik-cache file
        if (extIndex != -1) {

            try {
                // This is the cache name without its suffix, e.g. com.shazam.android.apk.oat gives
                // com.shazam.android.apk.
                String name = file.substring(0, extIndex);
                // An .apk name also yields .jar variants, e.g. foo.apk adds <data>/app/foo.jar,
                // /system/app/foo.jar and /system/framework/foo.jar. A .jar name yields the
                // matching .apk variants instead.
                if (name.endsWith(".apk")) {
                    // com.shazam.android-1.apk
                    // test.apk.odex
                    // porg.apk
                    int lastApk = name.lastIndexOf(".apk");
                    if (lastApk != -1) {
                        possibleDexOrigins.add(new File(sdmContext.getDataPath().getAbsolutePath() + "/app/" + name.substring(0, lastApk) + ".jar"));
                        possibleDexOrigins.add(new File("/system/app/" + name.substring(0, lastApk) + ".jar"));
                        possibleDexOrigins.add(new File("/system/framework/" + name.substring(0, lastApk) + ".jar"));
                    }
                } else if (name.endsWith(".jar")) {
                    int lastJar = name.lastIndexOf(".jar");
                    if (lastJar != -1) {
                        possibleDexOrigins.add(new File(sdmContext.getDataPath().getAbsolutePath() + "/app/" + name.substring(0, lastJar) + ".apk"));
                        possibleDexOrigins.add(new File("/system/app/" + name.substring(0, lastJar) + ".apk"));
                        possibleDexOrigins.add(new File("/system/framework/" + name.substring(0, lastJar) + ".apk"));
                    }
                }
                // Every recognized name, e.g. foo.apk, is also tried unchanged in the three app
                // folders.
                possibleDexOrigins.add(new File(sdmContext.getDataPath().getAbsolutePath() + "/app/" + name));
                possibleDexOrigins.add(new File("/system/app/" + name));
                possibleDexOrigins.add(new File("/system/framework/" + name));

                // Reconstruct path from dalvik-cache
                name = name.replace('@', '/');
                possibleDexOrigins.add(new File("/" + name));
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        return possibleDexOrigins;
    }

    /**
     * Any architecture other than X86 or MIPS, unknown ones included, maps to "arm". locate uses
     * this name for the 32-bit cache folder.
     */
    public static String abiDirName() {
        CpuArch cpuArch = CpuInfo.getArch();
        if (cpuArch == CpuArch.X86) {
            return "x86";
        } else if (cpuArch == CpuArch.MIPS) {
            return "mips";
        }
        return "arm";
    }

    /**
     * X86 maps to "x86_64" and MIPS to "mips64". Every other architecture falls back to "arm64".
     */
    public static String abi64DirName() {
        CpuArch cpuArch = CpuInfo.getArch();
        if (cpuArch == CpuArch.X86) {
            return "x86_64";
        } else if (cpuArch == CpuArch.MIPS) {
            return "mips64";
        }
        return "arm64";
    }
}
