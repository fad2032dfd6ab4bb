/*
 * Reads a delete batch's shell output for the first line matching TOTAL_PATTERN and passes that
 * byte count, together with the batch's exit code, to the task's callback.
 */
package eu.lorvebex.sdm.tools.fileops;

import eu.lorvebex.sdm.tools.Logger;
import eu.lorvebex.sdm.tools.shell.core.ShellOutputListener;

import java.util.List;
import java.util.regex.Matcher;

final class SizeParseCallback implements ShellOutputListener {
    final HybridDeleter owner;
    final DeleteTask task;

    SizeParseCallback(HybridDeleter owner, final DeleteTask task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void onOutput(int exitcode, List<String> out, List<String> err) {
        long totalSize = 0;
        // Only stdout is scanned; error output does not affect the size.
        for (String o : out) {
            Matcher m = HybridDeleter.TOTAL_PATTERN.matcher(o);
            if (m.matches()) {
                try {
                    long thisFile = Long.parseLong(m.group(1));
                    totalSize += thisFile;
                } catch (Exception e) {
                    // Fall back to zero if the size can't be parsed
                    Logger.warn("SDM:HybridDeleter", "Failed to parse size:" + o);
                }
                break;
            }
        }
        // Called even when no total line was found, passing 0 bytes, so the waiting delete is
        // still released.
        task.callback.onFinished(exitcode, totalSize);
    }
}
