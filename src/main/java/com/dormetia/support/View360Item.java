/*
 * Holds one silhouette entry read from a JSON object, plus an optional local photo path attached
 * to it later. The silhouette image comes from the app's file cache under a key built from the
 * silhouette id. The photo is decoded from disk on each request, and its thumbnail is decoded on a
 * background thread started by setPhoto. The Silhouettable methods route to these.
 */
package com.dormetia.support;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import com.dormetia.App;
import com.dormetia.logic.Silhouette;
import com.bergmannsoft.cache.FileCache;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class View360Item implements Silhouettable {
    private int silhouetteId;
    private int sequence;
    private String description;
    private String url;
    private String photo;
    private FileCache fileCache;
    private Bitmap thumbnail;

    public View360Item(JSONObject object) throws JSONException {
        // A missing key makes the JSON getter throw JSONException, so no item is built.
        silhouetteId = object.getInt("silhouette_id");
        sequence = object.getInt("sequence");
        description = object.getString("description");
        url = object.getString("url");
        fileCache = App.getInstance().getFileCache();
    }

    public Bitmap getImage() {
        return fileCache.getBitmap(getImageKey());
    }

    /**
     * The key depends only on the silhouette id: id 12 gives view360item12, so items sharing an id
     * share one cache entry.
     */
    public String getImageKey() {
        return "view360item" + silhouetteId;
    }

    public int getSilhouetteId() {
        return silhouetteId;
    }
    public int getSequence() {
        return sequence;
    }
    public String getDescription() {
        return description;
    }
    public String getUrl() {
        return url;
    }

    public String getPhoto() {
        return photo;
    }

    /**
     * A null path clears the thumbnail at once, but a new path keeps the previous thumbnail until
     * its own decode finishes.
     */
    public void setPhoto(final String photo) {
        this.photo = photo;
        if (photo != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The decoded photo is center-cropped and scaled to 200x150. It is kept only
                    // while the item still has this photo.
                    Bitmap decoded = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(photo), 200, 150);
                    if (photo.equals(View360Item.this.photo))
                        thumbnail = decoded;
                }

            }).start();
        } else {
            thumbnail = null;
        }
    }

    /**
     * Unlike getFilename, this returns null when the path names no existing file.
     */
    public String getPhotoFileName() {
        if (getPhoto() == null)
            return null;
        File file = new File(getPhoto());
        if (file.exists()) {
            return file.getName();
        }

        return null;
    }

    @Override
    public Bitmap getPhotoBitmap() {
        // Decodes at half width and height in 16-bit RGB_565, so a 4000x3000 photo gives a
        // 2000x1500 bitmap.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = 2;
        return BitmapFactory.decodeFile(photo, options);
    }

    @Override
    public boolean hasPhoto() {
        return photo != null && new File(photo).exists();
    }

    @Override
    public String getPath() {
        return photo;
    }

    @Override
    public Silhouette getSilhouette() {
        return null;
    }

    @Override
    public void setImagePath(String path) {
        setPhoto(path);
    }

    @Override
    public Bitmap getSilhouetteBitmap() {
        return getImage();
    }

    /**
     * Reads only the string, never the disk. With no slash, lastIndexOf gives -1 and the whole
     * path is returned.
     */
    public String getFilename() {
        if (photo != null) {
            return photo.substring(photo.lastIndexOf("/") + 1);
        }

        return null;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }
}
