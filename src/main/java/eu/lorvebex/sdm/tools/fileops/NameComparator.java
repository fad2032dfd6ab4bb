/*
 * Orders HybridFiles by file name alone, ignoring case, so equal names in different directories
 * tie.
 */
package eu.lorvebex.sdm.tools.fileops;

import java.util.Comparator;

final class NameComparator implements Comparator {
    @Override
    public int compare(Object object, Object object2) {
        HybridFile h1 = (HybridFile) object;
        HybridFile h2 = (HybridFile) object2;
        return h1.file.getName().compareToIgnoreCase(h2.file.getName());
    }
}
