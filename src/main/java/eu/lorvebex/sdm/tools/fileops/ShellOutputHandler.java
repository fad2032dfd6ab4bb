/*
 * Parses the output lines of a streamer task's find commands into HybridFile entries and passes
 * them to the task's callback in one call. Each line is tried with parseLine, then with
 * parseLinkLine, and lines that neither accepts are dropped. The exit code and the error lines are
 * not read.
 */
package eu.lorvebex.sdm.tools.fileops;

import eu.lorvebex.sdm.tools.Logger;
import eu.lorvebex.sdm.tools.shell.core.ShellOutputListener;

import java.util.ArrayList;
import java.util.List;

final class ShellOutputHandler implements ShellOutputListener {
    final HybridFileStreamer owner;
    final StreamerTask task;

    ShellOutputHandler(HybridFileStreamer hybridFileStreamer, StreamerTask streamerTask) {
        this.owner = hybridFileStreamer;
        this.task = streamerTask;
    }

    @Override
    public final void onOutput(int code, List output, List errors) {
        ArrayList arrayList = new ArrayList();
        for (String line : (List<String>) output) {
            Logger.debug("SDM:Hybrid:ReaderStreamer", line);
            HybridFile file = FileSearch.parseLine(line);
            if (file == null) {
                file = FileSearch.parseLinkLine(line);
            }
            if (file != null) {
                arrayList.add(file);
            }
        }
        this.task.callback.onResult(arrayList);
    }
}
