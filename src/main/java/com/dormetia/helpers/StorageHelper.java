package com.dormetia.helpers;

import com.dormetia.App;

import java.io.File;
import java.util.Locale;

/**
 * Free space on the external storage the app works on.
 */
public class StorageHelper {

    /**
     * Bytes free for the app on the volume of its working folder.
     */
    public static long getFreeExternalMemory() {
        return new File(App.getInstance().getPathToAOVFolder()).getUsableSpace();
    }

    /**
     * For example 1536 gives "1.5 KB" and 500 gives "500 B".
     */
    public static String bytesToHuman(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, exp), "KMGTPE".charAt(exp - 1));
    }
}
