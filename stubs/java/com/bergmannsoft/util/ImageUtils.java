// Stand-in for the BergmannSoft image helpers (com.bergmannsoft.util.ImageUtils), which no
// package registry serves: decoding, saving and downloading bitmaps on Android's APIs.
package com.bergmannsoft.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageUtils {

    private static final String TAG = "ImageUtils";

    public interface BitmapUrlCallback {
        void onCompleted(Bitmap bitmap);
    }

    /**
     * Decodes the file, or returns null when it cannot. With fixOrientation the pixels are turned
     * upright by the EXIF orientation that cameras write instead of rotating the image.
     */
    public static Bitmap decodeFile(File file, boolean fixOrientation) {
        if (file == null)
            return null;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null || !fixOrientation)
            return bitmap;
        int degrees;
        try {
            switch (new ExifInterface(file.getAbsolutePath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
                case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
                case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
                default: return bitmap;
            }
        } catch (IOException e) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Writes the bitmap as JPEG at the path; true when it was written. */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            try {
                return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "saveBitmap " + path, e);
            return false;
        }
    }

    /** Downloads on a background thread; the callback gets the bitmap (null on failure) on the main thread. */
    public static void bitmapUrl(final String url, final BitmapUrlCallback callback) {
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = download(url);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted(bitmap);
                    }
                });
            }
        }).start();
    }

    /** HTTP GET of an image, blocking; null when it fails or is no image. Also used by FileCache. */
    public static Bitmap download(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, "download " + url + ": HTTP " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "download " + url, e);
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
