/*
 * Holds one photo slot that may be tied to a silhouette, tracking its local file path, a remote
 * URL, a checked flag and an ordering number. It is serializable, but the cached bitmap is
 * transient, so it comes back null after deserialization and must be reloaded. Path-based methods
 * prefer the local file, and the silhouette-related methods delegate to the attached silhouette.
 */
package com.dormetia.logic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dormetia.support.Silhouettable;

import java.io.File;
import java.io.Serializable;

public class PhotoItem implements Serializable, Silhouettable {
    private String url;
    private int id;
    private transient Bitmap bitmap;
    private String path;
    private boolean checked;
    private Silhouette silhouette;
    private int imageSequence;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public String getPath() {
        // Falls back to the remote URL while no local path has been set.
        return path == null ? url : path;
    }

    /**
     * Needs a non-null silhouette, which only the two-argument constructor supplies; a null path
     * also clears the checked flag.
     */
    @Override
    public void setImagePath(String path) {
        getSilhouette().setImagePath(path);
        setPath(path);
        setCheck(path != null);
    }

    @Override
    public Bitmap getSilhouetteBitmap() {
        return getSilhouette().getBitmap();
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isSilhouette() {
        return silhouette != null;
    }

    public PhotoItem(Silhouette silhouette, String path) {
        this.silhouette = silhouette;
        this.path = path;
        this.checked = false;
    }

    public PhotoItem(String path) {
        this.path = path;
        this.checked = false;
    }

    public void setCheck(boolean state) {
        this.checked = state;
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public Silhouette getSilhouette() {
        return silhouette;
    }

    public int getImageSequence() {
        return imageSequence;
    }

    public void setImageSequence(int imageSequence) {
        this.imageSequence = imageSequence;
    }

    @Override
    public boolean hasPhoto() {
        // Looks only at the local path, so an item known only by URL reports no photo.
        return path != null && new File(path).exists();
    }

    @Override
    public Bitmap getPhotoBitmap() {
        BitmapFactory.Options options;

        options = new BitmapFactory.Options();
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // A sample size of 2 halves each dimension, so a 4000x3000 image decodes as 2000x1500, and
        // RGB_565 stores each pixel in two bytes without alpha; decodeFile returns null when the
        // file cannot be decoded.
        options.inSampleSize = 2;

        return BitmapFactory.decodeFile(path, options);
    }

    public String getFilename() {
        // When the path has no slash, lastIndexOf gives -1, so the whole path is returned; for
        // example "/a/b.jpg" yields "b.jpg".
        return path == null ? null : path.substring(path.lastIndexOf("/") + 1);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
