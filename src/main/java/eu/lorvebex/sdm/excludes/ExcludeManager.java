/*
 * Stores the user's excludes as one newline-joined preference string; each add or remove reads the
 * whole list fresh, changes it and writes it back with commit, so the preference is the only state
 * kept.
 */
package eu.lorvebex.sdm.excludes;

import android.text.TextUtils;

import eu.lorvebex.sdm.SdmContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's excludes, kept one path a line in the preference "excludes.user", and the defaults
 * the app ships with.
 */
public class ExcludeManager {
    private static final String KEY_USER_EXCLUDES = "excludes.user";
    // User data folders on the storage volumes.
    private static final String[] DEFAULTS = {"/DCIM/", "/Pictures/", "/Music/", "/Documents/"};
    private final SdmContext sdmContext;

    public ExcludeManager(SdmContext sdmContext) {
        this.sdmContext = sdmContext;
    }

    public List<Exclude> getExcludes() {
        List<Exclude> excludes = new ArrayList<>();
        // An empty preference splits into one empty string and a blank line into an empty entry;
        // the isEmpty check drops both, so "/a", a blank line and "/b" give two excludes.
        for (String path : sdmContext.getPreferences().getString(KEY_USER_EXCLUDES, "").split("\n")) {
            if (!path.isEmpty()) excludes.add(new Exclude(path));
        }
        return excludes;
    }

    public List<Exclude> getDefaults() {
        List<Exclude> defaults = new ArrayList<>();
        for (String path : DEFAULTS) defaults.add(new Exclude(path));
        return defaults;
    }

    public void addExclude(Exclude exclude) {
        List<Exclude> excludes = getExcludes();
        // Exclude.equals compares paths, so a path that is already stored is not added twice.
        if (excludes.contains(exclude)) return;
        excludes.add(exclude);
        save(excludes);
    }

    public void removeExclude(Exclude exclude) {
        List<Exclude> excludes = getExcludes();
        // Writes only when the path was stored.
        if (excludes.remove(exclude)) save(excludes);
    }

    private void save(List<Exclude> excludes) {
        List<String> paths = new ArrayList<>();
        for (Exclude exclude : excludes) paths.add(exclude.path);
        sdmContext.getPreferences().edit().putString(KEY_USER_EXCLUDES, TextUtils.join("\n", paths)).commit();
    }
}
