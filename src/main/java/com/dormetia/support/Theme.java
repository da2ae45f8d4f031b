package com.dormetia.support;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A video template of the user's system preferences. "id" and "name" are required.
 */
public class Theme implements Serializable {
    private int id;
    private String name;

    public Theme(JSONObject object) throws JSONException {
        id = object.getInt("id");
        name = object.getString("name");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
