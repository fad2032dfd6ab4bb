package eu.lorvebex.sdm.tools.fileops;

import java.util.List;

final class StreamerTask {
    final List paths;
    final int mode;
    final boolean recursive;
    final ResultListener callback;

    public StreamerTask(List paths, int mode, ResultListener callback) {
        this.paths = paths;
        this.mode = mode;
        // Always false here, so every find command is built without recursion.
        this.recursive = false;
        this.callback = callback;
    }
}
