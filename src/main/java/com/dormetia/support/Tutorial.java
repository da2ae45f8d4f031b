package com.dormetia.support;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tutorial video. "id" is required; a missing title or url reads as null.
 */
public class Tutorial implements Serializable {
    private int id;
    private String title;
    private String url;

    public Tutorial(JSONObject object) throws JSONException {
        id = object.getInt("id");
        title = object.isNull("title") ? null : object.getString("title");
        url = object.isNull("url") ? null : object.getString("url");
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
