package com.dormetia.logic;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The silhouette definitions downloaded at sign-in, per dealer id, kept in the app's files.
 */
public class SilhouettesManager {
    private static final String TAG = "SilhouettesManager";
    private static final String FILE_NAME = "silhouettes.ser";

    private HashMap<Integer, List<Silhouette>> silhouettes = new HashMap<>();

    @SuppressWarnings("unchecked")
    public SilhouettesManager(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                silhouettes = (HashMap<Integer, List<Silhouette>>) in.readObject();
            } catch (Exception e) {
                Log.e(TAG, "Silhouettes not loaded", e);
            }
        }
    }

    public Map<Integer, List<Silhouette>> getSilhouettes() {
        return silhouettes;
    }

    public void save(Context context) throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), FILE_NAME)))) {
            out.writeObject(silhouettes);
        }
    }
}
