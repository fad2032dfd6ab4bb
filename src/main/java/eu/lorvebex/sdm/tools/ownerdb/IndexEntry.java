package eu.lorvebex.sdm.tools.ownerdb;

import java.util.ArrayList;
import java.util.List;

/**
 * A package that owns a path of the owner database, with the app's name as the database gives
 * it and the database lines behind it.
 */
public final class IndexEntry {
    public final String packageName;
    private final String label;
    private final List<IndexItem> items = new ArrayList<>();

    public IndexEntry(String packageName, String label) {
        this.packageName = packageName;
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }

    public final List<IndexItem> getItems() {
        return items;
    }
}
