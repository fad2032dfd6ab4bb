package eu.lorvebex.sdm.tools.ownerdb;

/**
 * The storage an owner database path is relative to.
 */
public enum StorageKind {
    SDCARD
}
