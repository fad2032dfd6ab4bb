package eu.lorvebex.sdm.tools;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists everything below a directory. Symbolic links are listed but not followed.
 */
public class DirectoryWalker {
	public List<File> walk(File dir) {
		List<File> found = new ArrayList<>();
		File[] children = dir.listFiles();
		if (children == null) return found;
		for (File child : children) {
			found.add(child);
			if (child.isDirectory() && !Files.isSymbolicLink(child.toPath())) found.addAll(walk(child));
		}
		return found;
	}
}
