/*
 * Orders HybridFiles from smallest to largest size, comparing rather than subtracting; equal sizes
 * tie.
 */
package eu.lorvebex.sdm.tools.fileops;

import java.util.Comparator;

final class SizeAscComparator implements Comparator {
    @Override
    public int compare(Object object, Object object2) {
        HybridFile h1 = (HybridFile) object;
        HybridFile h2 = (HybridFile) object2;
        return h2.size < h1.size ? 1 : (h2.size > h1.size ? -1 : 0);
    }
}
