package eu.lorvebex.sdm.tools.ownerresearch;

/**
 * The kind of place a file lies in; each processor handles one kind.
 */
public enum LocationType {
    UNKNOWN,
    SDCARD,
    PUBLIC_DATA,
    PUBLIC_OBB,
    PRIVATE_DATA,
    SYSTEM_APP,
    APPLIB,
    DALVIK_DEX,
    DALVIK_PROFILE
}
