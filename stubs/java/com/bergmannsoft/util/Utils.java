// Stand-in for the BergmannSoft general helpers (com.bergmannsoft.util.Utils), which no package
// registry serves.
package com.bergmannsoft.util;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;

public class Utils {

    /** Not null and not only blanks. */
    public static boolean isValidNotEmpty(String value) {
        return value != null && value.trim().length() > 0;
    }

    /** The last segment of a path. */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The folder the image picker writes its photos to; made when missing. */
    public static String photoDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "ImagePicker");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** An http:// or https:// address, as opposed to a local path. */
    public static boolean isUrl(String value) {
        return URLUtil.isNetworkUrl(value);
    }
}
