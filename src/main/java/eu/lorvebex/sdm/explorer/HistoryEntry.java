package eu.lorvebex.sdm.explorer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * One cached listing: when it was read, of which directory, and its objects. The objects are
 * copied, so clearing the worker's items leaves the cache whole.
 */
final class HistoryEntry {
	long time;
	final File directory;
	final List objects;

	HistoryEntry(long time, File directory, List objects) {
		this.time = time;
		this.directory = directory;
		this.objects = new ArrayList(objects);
	}
}
