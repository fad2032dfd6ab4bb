package eu.lorvebex.sdm.tools.fileops;

/**
 * Result of FileOpsHelper.getAccessLevel. NONE means no route was found.
 */
public enum AccessLevel {
    /**
     * Access through root.
     */
    ROOT,
    /**
     * Only use normal linux permissions, no root.
     */
    NORMAL,
    /**
     * Only use the DocumentProvider.
     */
    PROVIDER,
    /**
     * Unable to access it.
     */
    NONE
}
