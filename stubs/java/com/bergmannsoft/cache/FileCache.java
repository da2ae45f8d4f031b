// Stand-in for the BergmannSoft image cache library (com.bergmannsoft.cache.FileCache), which no
// package registry serves: bitmaps kept on disk as PNG files, one per key, in the given folder.
package com.bergmannsoft.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.bergmannsoft.util.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileCache {

    /**
     * Called once per download, with the stored bitmap, or with null when the download or the
     * decoding failed (callers such as the login flow must go on either way).
     */
    public interface FileCacheCallback {
        void onDownloadDone(String key, Bitmap bitmap);
    }

    private final File dir;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    public FileCache(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    private File fileFor(String key) {
        return new File(dir, key + ".png");
    }

    public boolean containsKey(String key) {
        return fileFor(key).exists();
    }

    /** The cached bitmap, or null on a miss. */
    public Bitmap getBitmap(String key) {
        File file = fileFor(key);
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    /** Stores the bitmap as PNG (transparency kept); a null bitmap removes the entry. */
    public synchronized void put(String key, Bitmap bitmap) {
        if (bitmap == null) {
            remove(key);
            return;
        }
        dir.mkdirs();
        // Written beside the entry and renamed, so a reader never decodes a half-written file.
        File tmp = new File(dir, key + ".tmp");
        try {
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            tmp.renameTo(fileFor(key));
        } catch (IOException e) {
            tmp.delete();
        }
    }

    public void remove(String key) {
        fileFor(key).delete();
    }

    /** Downloads, stores and calls back on the calling thread; blocks until all is done. */
    public void downloadSync(String key, String url, FileCacheCallback callback) {
        Bitmap bitmap = ImageUtils.download(url);
        put(key, bitmap);
        callback.onDownloadDone(key, bitmap);
    }

    /**
     * Downloads and stores on a background thread, then calls back on the main thread, since
     * some callers set the bitmap on a view straight from the callback.
     */
    public void downloadAsync(final String key, final String url, final FileCacheCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = ImageUtils.download(url);
                put(key, bitmap);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDownloadDone(key, bitmap);
                    }
                });
            }
        }).start();
    }
}
