package eu.lorvebex.sdm.tools.ownerresearch;

/**
 * Where a file lies: the kind of place and the path prefix that place starts at.
 */
public final class Location {
    public final LocationType type;
    public final String prefix;
    /**
     * True for places that apps keep to themselves (data, system and dalvik directories), false
     * for public storage.
     */
    public final boolean isPrivate;

    public Location(LocationType type, String prefix, boolean isPrivate) {
        this.type = type;
        this.prefix = prefix;
        this.isPrivate = isPrivate;
    }
}
