package com.dormetia.logic;

import android.graphics.Bitmap;

import com.dormetia.App;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An overlay shape the dealer wants photographed, and the photo taken for it. The image path is a
 * local file or, for a feed image, an http(s) URL.
 */
public class Silhouette implements Serializable {
    private int id;
    private int silhouetteId;
    private int position;
    private String url;
    private String imagePath;

    /**
     * "id" and "url" are required; a missing "silhouette_id" or "position" reads as 0.
     */
    public Silhouette(JSONObject object) throws JSONException {
        id = object.getInt("id");
        silhouetteId = object.optInt("silhouette_id");
        position = object.optInt("position");
        url = object.getString("url");
    }

    public int getId() {
        return id;
    }

    public int getSilhouetteId() {
        return silhouetteId;
    }

    public int getPosition() {
        return position;
    }

    public String getUrl() {
        return url;
    }

    public String getImageKey() {
        return "silhouette_" + id;
    }

    /**
     * The overlay image from the file cache, or null until it has been downloaded.
     */
    public Bitmap getBitmap() {
        return App.getInstance().getFileCache().getBitmap(getImageKey());
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
