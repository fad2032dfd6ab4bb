package eu.lorvebex.sdm.tools.fileops;

/**
 * Kind of entry a HybridFile represents.
 */
public enum FileType {
    /**
     * regular file with 0 size.
     */
    EMPTY_FILE,
    FILE,
    DIRECTORY,
    SYMBOLIC_LINK;
}
