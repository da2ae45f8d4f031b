package com.dormetia.support;

import android.graphics.Bitmap;

import com.dormetia.logic.Silhouette;

/**
 * An item the camera shoots over an overlay image: a dealer silhouette or a 360 view position.
 */
public interface Silhouettable {
    String getPath();

    /**
     * The path may be a local file, an http(s) URL or null to clear the photo.
     */
    void setImagePath(String path);

    Bitmap getSilhouetteBitmap();

    Silhouette getSilhouette();

    boolean hasPhoto();

    Bitmap getPhotoBitmap();
}
