/*
 * Outcome of one blocking delete; exitCode stays 99 when no callback reports.
 */
package eu.lorvebex.sdm.tools.fileops;

public final class DeleteResult extends ByteCounter {
    int exitCode = 99;
}
