/*
 * Turns each line of the search shell's output into a HybridFile, trying the regular-file pattern
 * before the link pattern. It hands the result to the owning FileSearch's results list, its
 * listener, or both; lines that match neither pattern are dropped.
 */
package eu.lorvebex.sdm.tools.fileops;

import eu.lorvebex.sdm.tools.shell.StreamListener;

final class LineParseCallback implements StreamListener {
    final FileSearch owner;
    final int depth;

    LineParseCallback(FileSearch owner, int depth) {
        this.owner = owner;
        this.depth = depth;
    }

    @Override
    public void onLine(String line) {
        HybridFile search = FileSearch.parseLine(line);
        if (search == null)
            search = FileSearch.parseLinkLine(line);
        if (search != null) {
            if (owner.results != null)
                owner.results.add(search);
            if (owner.listener != null)
                owner.listener.onFile(search);
        }
    }
}
