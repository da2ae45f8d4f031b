package com.dormetia.support;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video template of the user's system preferences. "name" is required.
 */
public class Theme implements Serializable {
    private String name;

    public Theme(JSONObject object) throws JSONException {
        name = object.getString("name");
    }

    public String getName() {
        return name;
    }
}
