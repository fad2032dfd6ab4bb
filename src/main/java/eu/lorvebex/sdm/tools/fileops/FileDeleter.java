/*
 * Contract shared by the deleters: delete a batch and return a byte count, report busy, cancel,
 * and hold safe-mode and real-delete flags.
 */
package eu.lorvebex.sdm.tools.fileops;

import eu.lorvebex.sdm.Cancellable;

import java.util.List;

public interface FileDeleter extends Cancellable {
  ByteCounter delete(List<HybridFile> files, boolean recursive);

  boolean isBusy();

  void cancel();

  boolean isSafeMode();

  void setSafeMode(boolean safeMode);

  boolean isRealDelete();

  void setRealDelete(boolean realDelete);
}
