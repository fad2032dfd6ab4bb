package eu.lorvebex.sdm.tools;

import java.io.File;

public final class PathUtils {
	private PathUtils() {
	}

	/**
	 * The first segment of a relative path: "0/DCIM/x" gives "0", and "0" gives "0".
	 */
	public static String getTopDir(String path) {
		int slash = path.indexOf('/');
		return slash == -1 ? path : path.substring(0, slash);
	}

	/**
	 * The parent as File gives it: "a/b" gives "a", "/a" gives "/", and "a" or "/" give null.
	 */
	public static String getParent(String path) {
		return new File(path).getParent();
	}
}
