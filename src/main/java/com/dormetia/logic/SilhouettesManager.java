/*
 * Loads the stored silhouette map once, when constructed, and writes it back on save. Between the
 * two, callers change the map in place through getSilhouettes.
 */
package com.dormetia.logic;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The silhouette definitions downloaded at sign-in, per dealer id, kept in the app's files.
 */
public class SilhouettesManager {
    private static final String FILE_NAME = "silhouettes.ser";

    private HashMap<Integer, List<Silhouette>> silhouettes = new HashMap<>();

    @SuppressWarnings("unchecked")
    public SilhouettesManager(Context context) {
        Object stored = SessionManager.read(context, FILE_NAME);
        if (stored != null) {
            silhouettes = (HashMap<Integer, List<Silhouette>>) stored;
        }
    }

    /**
     * Returns the live field, not a copy, so edits made here are what the next save writes.
     */
    public Map<Integer, List<Silhouette>> getSilhouettes() {
        return silhouettes;
    }

    public void save(Context context) throws Exception {
        SessionManager.write(context, FILE_NAME, silhouettes);
    }
}
