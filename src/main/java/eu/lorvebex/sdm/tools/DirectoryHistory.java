package eu.lorvebex.sdm.tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Directory listings by path. paths holds the paths in the order they were last stored, the
 * newest last.
 */
public final class DirectoryHistory {
	public final List<String> paths = new ArrayList<>();
	public final Map<String, Object> entries = new HashMap<>();

	public final boolean isEmpty() {
		return paths.isEmpty();
	}

	/**
	 * The newest entry, or null when there is none.
	 */
	public final Object current() {
		return paths.isEmpty() ? null : entries.get(paths.get(paths.size() - 1));
	}

	public final void clear() {
		paths.clear();
		entries.clear();
	}

	public final Object get(String path) {
		return entries.get(path);
	}

	/**
	 * Stores the entry and moves its path to the newest end.
	 */
	public final void put(String path, Object entry) {
		paths.remove(path);
		paths.add(path);
		entries.put(path, entry);
	}
}
