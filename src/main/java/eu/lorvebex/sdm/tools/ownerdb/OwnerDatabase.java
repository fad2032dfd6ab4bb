/*
 * Loads the ownerdb.csv asset into one map per StorageKind, from relative path to the IndexEntry
 * list of its owners, and keeps it in a lazily built singleton. Each accepted line becomes one
 * IndexEntry holding a single IndexItem with its keeper flag; lines with the same path add to the
 * same list. A read error is logged, and the lines parsed before it stay.
 */
package eu.lorvebex.sdm.tools.ownerdb;

import eu.lorvebex.sdm.SdmContext;
import eu.lorvebex.sdm.tools.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Known folders and the packages that make them, read once from the app's asset ownerdb.csv.
 * Each line is "kind,path,package,label,keeper", the path relative to the storage of that kind.
 */
public final class OwnerDatabase {
    private static OwnerDatabase instance;
    private final Map<StorageKind, Map<String, List<IndexEntry>>> entries = new EnumMap<>(StorageKind.class);

    private OwnerDatabase(SdmContext sdmContext) {
        // Every kind gets a map here, so getEntries never returns null for a StorageKind.
        for (StorageKind kind : StorageKind.values()) {
            entries.put(kind, new HashMap<String, List<IndexEntry>>());
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(sdmContext.context.getAssets().open("ownerdb.csv"), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split(",");
                // split drops trailing empty fields, so a line with an empty keeper field is
                // skipped; so is a label containing a comma, which gives six fields.
                if (fields.length != 5) continue;
                Map<String, List<IndexEntry>> paths = entries.get(StorageKind.valueOf(fields[0]));
                List<IndexEntry> owners = paths.get(fields[1]);
                if (owners == null) {
                    owners = new ArrayList<>();
                    paths.put(fields[1], owners);
                }
                IndexEntry entry = new IndexEntry(fields[2], fields[3]);
                // parseBoolean is true only for "true" in any letter case; anything else, such as
                // "yes", is false.
                entry.getItems().add(new IndexItem(Boolean.parseBoolean(fields[4])));
                owners.add(entry);
            }
        } catch (IOException e) {
            Logger.error("SDM:OwnerDatabase", "Failed to read ownerdb.csv: " + e);
        }
    }

    /**
     * Only the first call's context is used; later calls get the same instance.
     */
    public static synchronized OwnerDatabase getInstance(SdmContext sdmContext) {
        if (instance == null) instance = new OwnerDatabase(sdmContext);
        return instance;
    }

    /**
     * Relative path to the entries of the packages that own it.
     */
    public final Map<String, List<IndexEntry>> getEntries(StorageKind kind) {
        return entries.get(kind);
    }
}
