package eu.lorvebex.sdm;

import eu.lorvebex.sdm.tools.filesystem.FileSystem;

/**
 * One row of the storage-access screen: a volume and the label it is shown under.
 */
final class StorageEntry {
	String label;
	FileSystem fileSystem;
}
