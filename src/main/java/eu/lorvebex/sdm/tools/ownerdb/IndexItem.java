package eu.lorvebex.sdm.tools.ownerdb;

/**
 * One line of the owner database. A keeper holds the user's own data (photos, backups), which is
 * to be kept even when its app is gone.
 */
public final class IndexItem {
    public final boolean keeper;

    public IndexItem(boolean keeper) {
        this.keeper = keeper;
    }
}
