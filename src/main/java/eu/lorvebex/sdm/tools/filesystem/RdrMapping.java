/*
 * Rewrites a path by swapping its leading old prefix for a new one, and logs the path before and
 * after each rewrite.
 */
package eu.lorvebex.sdm.tools.filesystem;

import eu.lorvebex.sdm.tools.Logger;

@SuppressWarnings({ "WeakerAccess", "unused" })
public final class RdrMapping {
	final String newPrefix;
	final String oldPrefix;

	// Paths containing "/storage/emulated/legacy/" are returned unchanged. Only the leading
	// oldPrefix is swapped.
	public final String translate(String s) {
		if (s.startsWith(oldPrefix) && !s.contains("/storage/emulated/legacy/")) {
			Logger.verbose("SDM:RDRObject","RDR previously:" + s);
			// Example: with oldPrefix "/storage/emulated" and newPrefix "/mnt/shell/emulated",
			// "/storage/emulated/0/a" becomes "/mnt/shell/emulated/0/a".
			s = newPrefix + s.substring(oldPrefix.length());
			Logger.verbose("SDM:RDRObject","RDR now:" + s);
		}
		return s;
	}

	public RdrMapping(String newPrefix, String oldPrefix) {
		this.newPrefix = newPrefix;
		this.oldPrefix = oldPrefix;
	}
}
