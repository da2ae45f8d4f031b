package com.dormetia.logic;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The video already made for a stock item. The url is null when the server sends none.
 */
public class Video implements Serializable {
    private String url;

    public Video(JSONObject object) throws JSONException {
        url = object.isNull("url") ? null : object.getString("url");
    }

    public String getUrl() {
        return url;
    }
}
