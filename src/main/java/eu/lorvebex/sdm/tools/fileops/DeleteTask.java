/*
 * One queued deletion: its targets, rm -r versus rmdir for directories, and the callback told when
 * the shell finishes.
 */
package eu.lorvebex.sdm.tools.fileops;

import java.util.List;

final class DeleteTask {
    final List<HybridFile> files;
    final boolean recursive;
    final ExitCallback callback;

    public DeleteTask(List<HybridFile> files, boolean recursive, ExitCallback callback) {
        this.files = files;
        this.recursive = recursive;
        this.callback = callback;
    }
}
