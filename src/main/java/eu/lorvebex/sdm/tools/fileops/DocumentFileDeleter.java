/*
 * Deletes files through the Storage Access Framework. Each path is mapped to a DocumentFile
 * through StorageAccessHelper, deleted there, and its recorded size is added to a ByteCounter.
 * Files without URI permission, whose lookup throws, or that map to null are skipped without a
 * count. A cancel request is checked after each attempted file and ends the batch.
 */
package eu.lorvebex.sdm.tools.fileops;

import android.support.v4.provider.DocumentFile;

import eu.lorvebex.sdm.SdmContext;
import eu.lorvebex.sdm.tools.Logger;
import eu.lorvebex.sdm.tools.filesystem.StorageAccessHelper;

import java.util.Iterator;
import java.util.List;

public final class DocumentFileDeleter implements FileDeleter {
  private boolean busy;
  private volatile boolean cancelled;
  private final StorageAccessHelper uriHelper;
  private final SdmContext context;
  /**
   * Starts true; DeleterManager overwrites it each time it fetches this deleter.
   */
  private boolean realDelete = true;
  private boolean safeMode;

  public DocumentFileDeleter(SdmContext context) {
    super();
    this.context = context;
    uriHelper = new StorageAccessHelper(context.context);
  }

  @Override
  public final synchronized ByteCounter delete(List files, boolean recursive) {
    // Clearing the flag at the start means a cancel issued before delete has no effect on this
    // batch.
    cancelled = false;
    busy = true;
    // Stays -1 if no file is counted; for example, sizes 10 and 20 give 10 after the first add,
    // then 30.
    ByteCounter deletedBytes = new ByteCounter();
    Iterator iterator = files.iterator();

    while (iterator.hasNext()) {
      HybridFile fileEntry = (HybridFile) iterator.next();
      if (!uriHelper.hasUriPermission(fileEntry.getFile())) {
        Logger.warn("SDM:DocumentFileDeleter", "UriPermission unavailable for " + fileEntry.file.getAbsolutePath());
        continue;
      }

      DocumentFile documentFile;
      try {
        documentFile = uriHelper.getDocumentFile(fileEntry.getFile());
      } catch (Exception ex) {
        ex.printStackTrace();
        continue;
      }

      if (documentFile != null) {
        // A directory is only touched when recursive is set or it has no children; a non-empty one
        // is skipped without a count.
        if (!documentFile.isDirectory() || recursive || documentFile.listFiles().length <= 0) {

          // When disabled or in safe mode, the file is counted as deleted without touching it
          if (!isRealDelete() || isSafeMode() || documentFile.delete()) {
            Logger.verbose("SDM:DocumentFileDeleter", "Delection successful: [" + fileEntry.file.getAbsolutePath() + "] AKA ["
                    + documentFile.getUri().getPath() + "]");
            deletedBytes.add(fileEntry.size);
          } else {
            Logger.warn("SDM:DocumentFileDeleter", "Deletion FAILED: [" + fileEntry.file.getAbsolutePath() + "] AKA ["
                    + documentFile.getUri().getPath() + "]");
          }

          if (!isCancelled()) {
            continue;
          }

        } else {
          continue;
        }
      } else {
        continue;
      }

      // Reached only when a cancel was seen after a file, which ends the loop early.
      break;
    }

    busy = false;
    return deletedBytes;
  }

  @Override
  public final boolean isBusy() {
    return busy;
  }

  @Override
  public final void cancel() {
    markCancelled();
  }

  @Override
  public final synchronized boolean isSafeMode() {
    return safeMode;
  }

  @Override
  public final synchronized void setSafeMode(boolean safemode) {
    safeMode = safemode;
  }

  @Override
  public final synchronized void setRealDelete(boolean realDelete) {
    this.realDelete = realDelete;
  }

  @Override
  public final synchronized boolean isRealDelete() {
    return realDelete;
  }

  private boolean isCancelled() {
    return cancelled;
  }

  @Override
  public final void markCancelled() {
    cancelled = true;
  }
}
