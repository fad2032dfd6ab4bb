/*
 * Receives the entries parsed from one finished streamer task's output.
 */
package eu.lorvebex.sdm.tools.fileops;

import java.util.List;

public interface ResultListener {
    void onResult(List results);
}
