/*
 * Receives a shell batch's exit code and the bytes it measured.
 */
package eu.lorvebex.sdm.tools.fileops;

public interface ExitCallback {
    void onFinished(int exitcode, long freed);
}
