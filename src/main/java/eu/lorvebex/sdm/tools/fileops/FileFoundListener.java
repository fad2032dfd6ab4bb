/*
 * Receives each HybridFile as a search parses it, instead of collecting a list.
 */
package eu.lorvebex.sdm.tools.fileops;

public interface FileFoundListener {
    void onFile(HybridFile hybridFile);
}
