package eu.lorvebex.sdm.tools.filesystem;

/**
 * Where a volume sits: the primary external storage, a secondary card or a USB disk.
 */
public enum VolumeType {
	UNKNOWN, PRIMARY, SECONDARY, USB
}
