package eu.lorvebex.sdm.tools.filesystem;

/**
 * Whether a volume is shared storage every app may see, or the device's private data.
 */
public enum StorageType {
	PUBLIC, PRIVATE, UNKNOWN
}
