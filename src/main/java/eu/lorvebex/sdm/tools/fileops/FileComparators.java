/*
 * Shared comparators for HybridFile and File lists; DELETION_ORDER puts /a/b/c before /a/b because
 * longer paths come first.
 */
package eu.lorvebex.sdm.tools.fileops;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class FileComparators {
    public final static Comparator nameComparator = new NameComparator();
    public final static Comparator keyComparator = new KeyComparator();
    public final static Comparator sizeDescComparator = new SizeDescComparator();
    public final static Comparator sizeAscComparator = new SizeAscComparator();
    /**
     * Longest path first, so everything in a directory comes before the directory itself.
     */
    public final static Comparator<File> DELETION_ORDER = (a, b) -> b.getAbsolutePath().length() - a.getAbsolutePath().length();
    public final static Comparator<File> BY_PATH = (a, b) -> a.getAbsolutePath().compareTo(b.getAbsolutePath());

    /**
     * Name sort runs first because Collections.sort is stable: the second, key-based sort keeps
     * the case-insensitive name order among files whose isRegularFile() values compare equal.
     */
    public static void sortFiles(List<HybridFile> files) {
        Collections.sort(files, nameComparator);
        Collections.sort(files, keyComparator);
    }
}
