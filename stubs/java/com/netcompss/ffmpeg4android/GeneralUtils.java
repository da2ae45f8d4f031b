// Stand-in for ffmpeg4android's GeneralUtils (com.netcompss.ffmpeg4android), which no package
// registry serves. The library copied its licence file into the work folder; the ffmpeg it hands
// on to needs none, so this only makes sure the work folder exists.
package com.netcompss.ffmpeg4android;

import android.app.Activity;
import android.util.Log;

import java.io.File;

public class GeneralUtils {

    public static void copyLicenseFromAssetsToSDIfNeeded(Activity activity, String workFolder) {
        File folder = new File(workFolder);
        if (!folder.isDirectory() && !folder.mkdirs())
            Log.e("GeneralUtils", "cannot create work folder " + workFolder);
    }
}
