/*
 * Opens a video with MediaMetadataRetriever and reads its duration in milliseconds, width and
 * height once in the constructor. The retriever stays open for frame grabs until close() releases
 * it. The source path comes from Helpers.getFilePath, falling back to the URI string. Open or
 * parse failures are only logged, leaving the numbers at zero.
 */
package com.dormetia.support;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import com.dormetia.helpers.Helpers;

public class MediaMetadata {
    private static final String TAG = "MediaMetadata";
    private MediaMetadataRetriever retriever;
    private long duration;
    private int height, width;

    /**
     * Returns null for a null URI instead of constructing.
     */
    public static MediaMetadata instanceFor(Uri video, Activity activity) {
        if (video != null) {
            return new MediaMetadata(video, activity);
        }
        return null;
    }

    public MediaMetadata(Uri video, Activity activity) {
        String path = Helpers.getFilePath(video, activity);
        if (path == null)
            path = video.toString();
        // On failure the retriever is still created, but duration stays 0, so any frame request
        // after 0 ms is out of range.
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);

            duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (Exception e) {
            Log.e(TAG, null, e);
        }
    }

    public Bitmap getFrameAtTime(long milliseconds) {
        long microseconds = milliseconds * 1000L;
        // Compared in microseconds. With a duration of 5000 ms, 5000 passes (5,000,000 µs) and
        // 6000 throws (6,000,000 > 5,000,000).
        if (microseconds > 1000L * duration)
            throw new RuntimeException("MediaMetadata tried to retrieve a frame beyond the limit: " + duration + " milliseconds");
        return retriever.getFrameAtTime(microseconds);
    }
    public Bitmap getFrameInSecond(int index, int fps){
        // Frame spacing uses integer milliseconds before scaling. At fps 30 that is 33 ms, so
        // index 10 gives 330,000 µs. An fps of 0 throws ArithmeticException.
        long microseconds = (long) (1000 / fps) * index ;
        microseconds *= 1000L;
        Log.d(TAG, "getFrameInSecond: " + microseconds);
        // Out of range here returns null instead of throwing.
        if (microseconds > 1000L * duration)
            return null;
        return retriever.getFrameAtTime(microseconds);
    }
    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getDuration() {
        return duration;
    }

    public void close() {
        try {
            retriever.release();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any exception from release() without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
