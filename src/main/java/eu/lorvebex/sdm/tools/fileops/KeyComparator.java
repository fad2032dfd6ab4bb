/*
 * Orders HybridFiles by the natural order of their isRegularFile() values; files with equal values
 * tie.
 */
package eu.lorvebex.sdm.tools.fileops;

import java.util.Comparator;

final class KeyComparator implements Comparator {
    @Override
    public int compare(Object object, Object object2) {
        HybridFile h1 = (HybridFile) object;
        HybridFile h2 = (HybridFile) object2;
        return h1.isRegularFile().compareTo(h2.isRegularFile());
    }
}
