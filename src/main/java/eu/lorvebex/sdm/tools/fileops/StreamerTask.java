package eu.lorvebex.sdm.tools.fileops;

import java.util.List;

final class StreamerTask {
    final List paths;
    final int depth;
    final boolean followLinks;
    final ResultListener callback;

    public StreamerTask(List paths, int depth, ResultListener callback) {
        this.paths = paths;
        this.depth = depth;
        // Always false here, so no find command follows symbolic links.
        this.followLinks = false;
        this.callback = callback;
    }
}
