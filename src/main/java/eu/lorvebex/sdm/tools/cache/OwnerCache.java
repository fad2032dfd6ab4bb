package eu.lorvebex.sdm.tools.cache;

import eu.lorvebex.sdm.SdmContext;
import eu.lorvebex.sdm.tools.ownerresearch.Owner;
import eu.lorvebex.sdm.tools.ownerresearch.OwnerInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The owners found for each file path, kept for the life of the process.
 */
public final class OwnerCache {
	private static final Map<String, List<String>> known = new ConcurrentHashMap<>();

	public OwnerCache(SdmContext sdmContext) {
	}

	/**
	 * True when an earlier research of the same file found the same owners. The research given
	 * is remembered for the next call.
	 */
	public final boolean isCached(OwnerInfo ownerInfo) {
		List<String> packages = new ArrayList<>();
		for (Owner owner : ownerInfo.owners) {
			packages.add(owner.packageName);
		}
		return packages.equals(known.put(ownerInfo.file.getAbsolutePath(), packages));
	}
}
