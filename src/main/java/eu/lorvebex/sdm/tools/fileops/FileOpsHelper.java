/*
 * Decides how a path can be reached and filters HybridFile lists before they are acted on.
 * getAccessLevel resolves the path's mount through findMountPoint, which walks up the path's
 * ancestors and compares them with the storage manager's file systems. It then picks ROOT, NORMAL,
 * PROVIDER or NONE from the mount's read-only and writable flags, its file system type, its
 * storage type and whether the context has root. removeExcluded and removeDuplicates edit the
 * caller's list in place and keep no state between calls.
 */
package eu.lorvebex.sdm.tools.fileops;

import eu.lorvebex.sdm.SdmContext;
import eu.lorvebex.sdm.excludes.Exclude;
import eu.lorvebex.sdm.tools.AndroidVersion;
import eu.lorvebex.sdm.tools.Logger;
import eu.lorvebex.sdm.tools.filesystem.FileSystem;
import eu.lorvebex.sdm.tools.filesystem.FilesystemType;
import eu.lorvebex.sdm.tools.filesystem.StorageType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class FileOpsHelper {
    /**
     * Checks run in a fixed order and the first one that fits wins; for example a private mount
     * with root returns ROOT before the target's own writability is ever tested.
     */
    public static AccessLevel getAccessLevel(final SdmContext context, final File target) {
        FileSystem mountPoint = findMountPoint(context, target.getAbsolutePath());
        if (mountPoint == null) return AccessLevel.NONE;

        // Read-only and no root
        if (mountPoint.isReadOnly() && !context.hasRoot()) return AccessLevel.NONE;

        // Is it a special filesystem (proc, sys etc.)
        FilesystemType fstype = mountPoint.fileSystemType;
        // Kernel pseudo file systems are refused even when root is available.
        if (fstype == FilesystemType.PROC || fstype == FilesystemType.DEBUGFS || fstype == FilesystemType.SYSFS || fstype == FilesystemType.DEVPTS)
            return AccessLevel.NONE;

        // Is it private storage?
        if (mountPoint.securityType == StorageType.PRIVATE && context.hasRoot())
            return AccessLevel.ROOT;

        // A public writable mount returns NORMAL even when root is available, so root is not used
        // where plain permissions work.
        if (mountPoint.securityType == StorageType.PUBLIC && mountPoint.isWritable()) {
            // Normal permissions work here
            return AccessLevel.NORMAL;
        }

        // Public storage that isn't writable
        if (mountPoint.securityType == StorageType.PUBLIC && !(mountPoint.isWritable())) {
            // On public storage that is not writable, a DocumentsProvider URI is preferred over
            // root whenever the Android version supports it.
            if (AndroidVersion.supportsDocumentsProvider() && mountPoint.documentsProviderUri != null)
                // This storage is reachable through a DocumentsProvider
                return AccessLevel.PROVIDER;

            if (context.hasRoot()) {
                return AccessLevel.ROOT;
            }
        } else {
            // Not public non writeable storage, if we got root, let's get access.
            if (context.hasRoot())
                return AccessLevel.ROOT;

            // Reached for storage that is not public, such as private storage on a device without
            // root; access then depends on the target itself being writable.
            if (target.canWrite())
                // No root needed
                return AccessLevel.NORMAL;
        }
        // We didn't find a way to access this
        return AccessLevel.NONE;
    }

    /**
     * Collects every ancestor's absolute path, nearest first, up to the file system root; for
     * /a/b/c.txt it yields /a/b, /a and /.
     */
    private static List<String> getParentPaths(File o) {
        List<String> parents = new ArrayList<>();
        File parent = o.getParentFile();
        while (parent != null) {
            parents.add(parent.getAbsolutePath());
            parent = parent.getParentFile();
        }
        return parents;
    }

    /**
     * First drops every result whose absolute path contains an exclude's path as a substring, so
     * an exclude of "cache" also drops /x/mycache. Then it drops any result that is an ancestor
     * directory of a dropped file, so deleting that directory cannot take the excluded file with
     * it.
     */
    public static void removeExcluded(List<HybridFile> results, List<Exclude> excludes) {
        Set<String> parents = new HashSet<>();
        // remove excluded ones
        for (Exclude m : excludes) {
            Iterator<HybridFile> it = results.iterator();
            while (it.hasNext()) {
                HybridFile o = it.next();
                // Each exclude is checked against the results still left after the earlier
                // excludes removed theirs.
                if (o.file.getAbsolutePath().contains(m.path)) {
                    // this file is excluded, get all its parent dirs
                    parents.addAll(getParentPaths(o.getFile()));

                    Logger.verbose("SDM:FileOpsHelper", "Exclude:" + o.file.getAbsolutePath());
                    it.remove();
                }
            }
        }
        // remove files whose path is a parent directory of an excluded file
        Iterator<HybridFile> it = results.iterator();
        // A second pass is needed because a parent can appear in the list before the excluded
        // child that marks it.
        while (it.hasNext()) {
            HybridFile o = it.next();
            if (parents.contains(o.file.getAbsolutePath())) {
                Logger.verbose("SDM:FileOpsHelper", "NestedExcluded:" + o.file.getAbsolutePath());
                it.remove();
            }
        }
    }

    /**
     * Keeps one HybridFile per getIdentifier() value, with the last one seen winning; the rebuilt
     * list is in HashMap iteration order, not the original order.
     */
    public static void removeDuplicates(List<HybridFile> results) {
        HashMap<String, HybridFile> dups = new HashMap<>();
        Iterator<HybridFile> it = results.iterator();
        while (it.hasNext()) {
            HybridFile o = it.next();
            dups.put(o.getIdentifier(), o);
            it.remove();
        }
        results.clear();
        results.addAll(dups.values());
    }

    /**
     * Returns the deepest mount that contains the path. With mounts at / and /mnt/x, the path
     * /mnt/x/a/b is compared as itself, then /mnt/x/a, then /mnt/x, which matches before / is
     * reached. Returns null when nothing matches or when an exception is thrown during the lookup.
     */
    public static FileSystem findMountPoint(SdmContext context, String path) {
        File target = new File(path);

        Logger.verbose("SDM:FileOpsHelper", "Looking up mountpoint for:" + target.getAbsolutePath());

        try {
            List<FileSystem> filesystems = context.getStorageManager().fileSystems;

            // Walk up the parents, trying to find the mount point
            while (target != null) {
                for (FileSystem f : filesystems)
                    if (f.mountPoint.getAbsolutePath().equals(target.getAbsolutePath())) {
                        Logger.verbose("SDM:FileOpsHelper", "Mount point is:" + f.mountPoint.getAbsolutePath());
                        return f;
                    }

                // The loop ends after / because its parent is null.
                target = target.getParentFile();
            }
        } catch (Exception e) {
            Logger.error("SDM:FileOpsHelper", e.getMessage());
        }

        Logger.warn("SDM:FileOpsHelper", "Couldn't find mountpoint");
        return null;
    }
}
