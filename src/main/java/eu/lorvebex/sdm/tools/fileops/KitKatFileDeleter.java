/*
 * Deletes files and directory trees through the MediaStore content provider and reports how many
 * bytes went away. delete walks each directory and removes its children in DELETION_ORDER, then
 * removes the directory itself, each through deleteFile. deleteFile deletes the row whose _data
 * column equals the path; if the file survives, it registers the path in the images table and
 * deletes again. cancel and abort set one flag that stops both the item loop and the child loop.
 */
package eu.lorvebex.sdm.tools.fileops;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import eu.lorvebex.sdm.SdmContext;
import eu.lorvebex.sdm.tools.DirectoryWalker;
import eu.lorvebex.sdm.tools.Logger;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressLint(value={"InlinedApi"})
public final class KitKatFileDeleter implements FileDeleter {
    private final ContentResolver resolver;
    private final Uri filesUri;
    private final Uri imagesUri;
    // Volatile so a flag set by abort or cancel on another thread is seen by the running loops.
    private volatile boolean cancelled;
    // Defaults to true; when false, deleteFile removes nothing and only reports the current
    // length.
    private boolean useMediaStore;
    private boolean running;
    private boolean safeMode;

    public KitKatFileDeleter(SdmContext sdmContext) {
        this.cancelled = false;
        this.useMediaStore = true;
        this.resolver = sdmContext.context.getContentResolver();
        this.filesUri = MediaStore.Files.getContentUri("external");
        this.imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public final ByteCounter delete(List hybridFiles, boolean recursive) {
        this.running = true;
        // Reset once per call, so abort stops the running item and every later one.
        this.cancelled = false;
        // Example: a directory whose two children of 100 and 50 bytes are removed, and whose own
        // length was 4096, adds 4246 to the total; if only the children went, it still adds 150.
        ByteCounter total = new ByteCounter();
        Iterator iterator = hybridFiles.iterator();
        while (iterator.hasNext() && !this.cancelled) {
            File file = ((HybridFile) iterator.next()).getFile();
            ByteCounter itemBytes = new ByteCounter();
            Logger.info("SDM:KitKatHackyFileDeleter", "Processing " + file.getAbsolutePath());
            if (file.exists()) {
                if (file.isDirectory()) {
                    Logger.debug("SDM:KitKatHackyFileDeleter", "It's a directory, traversing...");
                    List files = new DirectoryWalker().walk(file);
                    // Directory contents are deleted only when the walk is empty or recursive is set;
                    // otherwise -1 marks the item as skipped.
                    if (files.isEmpty() || recursive) {
                        Collections.sort(files, FileComparators.DELETION_ORDER);
                        Iterator childIterator = files.iterator();
                        while (childIterator.hasNext() && !this.cancelled) {
                            File child = (File) childIterator.next();
                            long childSize = this.deleteFile(child);
                            // A child that fails to delete returns -1, adds nothing and stays in
                            // the list.
                            if (childSize != -1) {
                                itemBytes.add(childSize);
                                childIterator.remove();
                            }
                        }
                    } else {
                        itemBytes.bytes = -1;
                    }
                }
                // A non-empty directory that may not be deleted recursively is left alone.
                if (itemBytes.bytes != -1) {
                    long fsize = this.deleteFile(file);
                    if (fsize != -1) {
                        itemBytes.add(fsize);
                    }
                }
            } else {
                // A path that no longer exists is skipped and adds nothing.
                itemBytes.bytes = -1;
            }
            if (itemBytes.bytes == -1) continue;
            total.add(itemBytes.bytes);
        }
        this.running = false;
        return total;
    }

    @Override
    public final boolean isBusy() {
        return this.running;
    }

    @Override
    public final void abort() {
        // Same effect as cancel: the flag is checked between items and between directory children,
        // so the current file's deletion finishes first.
        this.cancelled = true;
    }

    private long deleteFile(File file) {
        // -1 means nothing was removed: the file was already gone or survived both delete
        // attempts.
        long size = -1;
        Logger.debug("SDM:KitKatHackyFileDeleter", "Deleting " + file.getAbsolutePath());
        if (file.exists()) {
            // Length is read before deleting, because afterwards the file no longer reports its
            // size.
            long currentsize = file.length();
            if (this.useMediaStore) {
                String[] params = new String[]{file.getAbsolutePath()};
                this.resolver.delete(this.filesUri, "_data=?", params);
                if (file.exists()) {
                    Logger.debug("SDM:KitKatHackyFileDeleter", "File still exists, maybe wasn't part of MediaStore? Adding and retrying...");
                    ContentValues values = new ContentValues();
                    values.put("_data", file.getAbsolutePath());
                    // Adding a row for the path lets the second delete through the files table
                    // find a matching _data entry.
                    this.resolver.insert(this.imagesUri, values);
                    this.resolver.delete(this.filesUri, "_data=?", params);
                }
                if (!file.exists()) {
                    Logger.debug("SDM:KitKatHackyFileDeleter", "Sucess, deleted:" + file.getAbsolutePath());
                }
                if (!file.exists()) {
                    size = currentsize;
                }
            } else {
                // With real delete off, the file is left in place and its length is returned as if
                // it had been removed.
                size = currentsize;
            }
        }
        return size;
    }

    @Override
    public final void cancel() {
        this.cancelled = true;
    }

    @Override
    public final boolean isSafeMode() {
        return safeMode;
    }

    @Override
    public final void setSafeMode(boolean safeMode) {
        this.safeMode = safeMode;
    }

    @Override
    public final void setRealDelete(boolean realDelete) {
        // The real-delete flag switches the MediaStore deletion path on or off.
        this.useMediaStore = realDelete;
    }

    @Override
    public final boolean isRealDelete() {
        return this.useMediaStore;
    }

}
