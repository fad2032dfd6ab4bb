/*
 * Picks a deleter for a batch of files by the access level of the first file, caching one deleter
 * per level and creating each on first use. Each time a cached deleter is fetched, its real-delete
 * and safe-mode flags are recomputed from all cached deleters. A result of -1 bytes is checked
 * against the file system. If the files are gone, the count becomes 0; otherwise, when root is
 * available and the level was not ROOT, the batch is retried with the root deleter. Most public
 * methods share one monitor, but cancel and isAnyBusy do not.
 */
package eu.lorvebex.sdm.tools.fileops;

import eu.lorvebex.sdm.SdmContext;
import eu.lorvebex.sdm.tools.AndroidVersion;
import eu.lorvebex.sdm.tools.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class DeleterManager {
  /**
   * Holds one deleter per AccessLevel, filled lazily by getDeleter. shutdown, cancel and the flag
   * checks act only on the deleters stored here.
   */
  private final ConcurrentHashMap deleters;
  /**
   * Root file lister, created on first need in deleteFiles and then reused; shutdown closes its
   * shell.
   */
  private HybridFileStreamer rootLister;
  private final SdmContext context;
  private boolean rootEnabled;
  private boolean forceMode;

  public DeleterManager(SdmContext context) {
    super();
    this.deleters = new ConcurrentHashMap();
    this.context = context;
  }

  /**
   * Returns the cached deleter for the level or builds one. ROOT and NORMAL get a HybridDeleter
   * with root on or off, PROVIDER gets a DocumentFileDeleter, and any other level yields null.
   */
  private synchronized FileDeleter getDeleter(AccessLevel type) {
    FileDeleter deleter = (FileDeleter) deleters.get(type);
    if (deleter == null) {
      if (type == AccessLevel.ROOT) {
        // The root deleter checks mount points only if enableRootMode ran before it was built;
        // enableRootMode also updates one that is already cached.
        deleter = new HybridDeleter(this.context, true);
        ((HybridDeleter) deleter).checkMountPoints = isRootAllowed();
      } else if (type == AccessLevel.NORMAL) {
        deleter = new HybridDeleter(this.context, false);
      } else if (type == AccessLevel.PROVIDER) {
        try {
          deleter = new DocumentFileDeleter(this.context);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
      // If the PROVIDER constructor threw, nothing is cached and null is returned, so the next
      // fetch tries again.
      if (deleter != null) deleters.put(type, deleter);
    }
    // Flags are recomputed from all cached deleters, this one included, on every fetch. Real delete
    // is set if any cached deleter really deletes; safe mode only if all are in safe mode.
    if (deleter != null) {
      deleter.setRealDelete(anyRealDelete());
      deleter.setSafeMode(allSafeMode());
    }
    return deleter;
  }

  public final synchronized ByteCounter delete(HybridFile file, boolean recursive) throws IOException, InterruptedException {
    List files = new ArrayList();
    files.add(file);
    return deleteFiles(files, recursive);
  }

  private synchronized ByteCounter deleteFiles(List files, boolean recursive) {
    ByteCounter result;
    // Only the first file's access level is checked; every file in the batch goes to the same
    // deleter.
    AccessLevel determinedType = FileOpsHelper.getAccessLevel(this.context, ((HybridFile) files.get(0)).getFile());
    if (determinedType == AccessLevel.NONE)
      Logger.warn("SDM:SmartDeleter", "determineType(" + ((HybridFile) files.get(0)).file.getAbsolutePath() + "):" + determinedType.name());
    else
      Logger.verbose("SDM:SmartDeleter", "determineType(" + ((HybridFile) files.get(0)).file.getAbsolutePath() + "):" + determinedType.name());
    FileDeleter deleter;
    if (determinedType == AccessLevel.NONE && AndroidVersion.isKitKatOrNewer()) {
      Logger.verbose("SDM:SmartDeleter", "Let's try the kitkat provider trick");
      // This deleter is made afresh on each call and is not put in the cache, so cancel, shutdown
      // and the flag recomputation don't cover it.
      deleter = new KitKatFileDeleter(this.context);
    } else deleter = getDeleter(determinedType);
    if (deleter == null) {
      Logger.warn("SDM:SmartDeleter", "No suitable deleter available");
      result = new ByteCounter();
    } else {
      result = deleter.delete(files, recursive);
      List remainingFiles = new ArrayList();
      // A count still at -1 means the deleter counted no bytes, so check which files remain.
      if (result != null && result.bytes == -1) {
        boolean nothingLeft = true;
        if (determinedType == AccessLevel.ROOT && this.context.hasRoot()) {
          if (rootLister == null) rootLister = new HybridFileStreamer(this.context, true);

          List files1 = new ArrayList();

          for (Iterator iterator = files.iterator(); iterator.hasNext(); ) {
            HybridFile file = (HybridFile) iterator.next();
            files1.add(file.getFile());
          }
          // With root, remaining entries are found by listing the paths through the root shell
          // rather than with File.exists.
          remainingFiles.addAll(rootLister.readFiles(files1, 0));
          nothingLeft = remainingFiles.isEmpty();
        } else for (Iterator iterator = files.iterator(); iterator.hasNext(); ) {
          HybridFile file = (HybridFile) iterator.next();
          if (file.getFile().exists()) {
            remainingFiles.add(file);
            if (nothingLeft) nothingLeft = false;
          }
        }
        if (nothingLeft) {
          Logger.info("SDM:SmartDeleter", "Files failed to delete, but actually no longer existed");
          // For example, two files that the deleter reported as failed but that no longer exist
          // give 0 bytes. Since the count is no longer -1, the root retry below is skipped.
          result.bytes = 0;
        } else for (Iterator iterator = remainingFiles.iterator(); iterator.hasNext(); ) {
          HybridFile file = (HybridFile) iterator.next();
          Logger.warn("SDM:SmartDeleter", "Couldn't delete:" + file.file.getAbsolutePath());
        }
      }
      // Retries the whole batch with the root deleter when nothing was counted, the batch was not
      // already handled as ROOT, and root is available. Its result replaces the first one.
      if ((result == null || result.bytes == -1) && determinedType != AccessLevel.ROOT && this.context.hasRoot()) {
        FileDeleter rootDeleter = getDeleter(AccessLevel.ROOT);
        result = rootDeleter.delete(files, recursive);
      }
      // Callers never get null; a fresh counter reads -1.
      if (result == null) result = new ByteCounter();
    }
    return result;
  }

  public final synchronized void shutdown() {
    Iterator iterator = deleters.values().iterator();

    while (iterator.hasNext()) {
      ((FileDeleter) iterator.next()).cancel();
    }
    if (rootLister != null) rootLister.closeShell();
  }

  /**
   * True when every cached deleter is in safe mode, and also when none is cached; it stops at the
   * first one that is not.
   */
  private synchronized boolean allSafeMode() {
    Iterator iterator = deleters.values().iterator();

    FileDeleter checker;
    do {
      if (!iterator.hasNext()) return true;
      checker = (FileDeleter) iterator.next();
    } while (checker.isSafeMode());

    return false;
  }

  /**
   * Applies only to deleters already cached; one built later takes its flag from allSafeMode when
   * fetched.
   */
  public final synchronized void setSafeMode(boolean safemode) {
    Iterator iterator = deleters.values().iterator();

    while (iterator.hasNext()) {
      FileDeleter checker = (FileDeleter) iterator.next();
      checker.setSafeMode(safemode);
    }
  }

  /**
   * True when any cached deleter really deletes; false when none is cached.
   */
  private synchronized boolean anyRealDelete() {
    Iterator iterator = deleters.values().iterator();

    FileDeleter fileDeleter;
    do {
      if (!iterator.hasNext()) return false;
      fileDeleter = (FileDeleter) iterator.next();
    } while (!fileDeleter.isRealDelete());
    return true;
  }

  /**
   * Only flags cancellation; unlike shutdown, it leaves the root listing shell open. It takes no
   * lock, so it reaches a delete that is running.
   */
  public final void cancel() {
    Iterator iterator = deleters.values().iterator();

    while (iterator.hasNext()) {
      FileDeleter fileDeleter = (FileDeleter) iterator.next();
      fileDeleter.markCancelled();
    }
    if (rootLister != null) rootLister.markCancelled();
  }

  public final synchronized void enableRootMode() {
    rootEnabled = true;
    HybridDeleter rootDeleter = (HybridDeleter) deleters.get(AccessLevel.ROOT);
    if (rootDeleter != null) rootDeleter.checkMountPoints = true;
  }

  public final synchronized void setForceMode(boolean forceMode) {
    this.forceMode = forceMode;
  }

  private synchronized boolean isRootAllowed() {
    return rootEnabled;
  }

  /**
   * Reads without the lock, so it can answer while a delete is running; it is false when no
   * deleter is cached.
   */
  public final boolean isAnyBusy() {
    Iterator iterator = deleters.values().iterator();
    FileDeleter fileDeleter;
    do {
      if (!iterator.hasNext()) return false;
      fileDeleter = (FileDeleter) iterator.next();
    } while (!fileDeleter.isBusy());

    return true;
  }
}
