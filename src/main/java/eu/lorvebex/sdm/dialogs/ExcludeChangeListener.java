package eu.lorvebex.sdm.dialogs;

import eu.lorvebex.sdm.excludes.Exclude;

/**
 * Receives an exclude from the editor: the old one is null for a new exclude.
 */
public interface ExcludeChangeListener {
    void onExcludeReplaced(Exclude oldExclude, Exclude newExclude);
}
