package eu.lorvebex.sdm.tools.ownerresearch;

/**
 * An app that a file belongs to.
 */
public final class Owner {
    public final String packageName;
    public String label;

    public Owner(String packageName, String label) {
        this.packageName = packageName;
        this.label = label;
    }
}
