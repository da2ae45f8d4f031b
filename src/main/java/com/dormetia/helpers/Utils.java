package com.dormetia.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.dormetia.activities.init.PermissionsActivity;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Permissions, restart, images and small text helpers of the app.
 */
public class Utils {
    private static final String TAG = "Utils";

    /**
     * From Android 13 the two storage permissions are never granted to the app any more (its
     * working folder needs none), so they are not waited for there.
     */
    public static boolean hasAllNecessaryPermissions(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String permission : PermissionsActivity.INITIAL_PERMS) {
            boolean storage = Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)
                    || Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission);
            if (storage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                continue;
            }
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runtime grants (Android 6 and later) apply to the running process; only install-time grants
     * need the app started again.
     */
    public static boolean requiresRestartForWritePermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /**
     * Starts the app again from its launcher screen and closes this one.
     */
    public static void doRestart(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
        activity.finish();
    }

    public static String bytesToHumanReadable(long bytes) {
        return StorageHelper.bytesToHuman(bytes);
    }

    public static Bitmap getBitmapFromFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static String getTimeStamp(String pattern) {
        return Helpers.getTimeStamp(pattern);
    }

    /**
     * Writes the bitmap as a JPEG. False when there is no bitmap or it can't be written.
     */
    public static boolean saveImage(Bitmap bitmap, String path) {
        if (bitmap == null) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, null, e);
            return false;
        }
    }

    public static boolean isValidNotEmpty(String value) {
        return value != null && value.trim().length() > 0;
    }
}
