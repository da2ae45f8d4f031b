/*
 * Reads only the integer "id" from a tutorial JSON object. getInt throws JSONException when the id
 * is absent or isn't numeric.
 */
package com.dormetia.support;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A tutorial video. "id" is required.
 */
public class Tutorial implements Serializable {
    private int id;

    public Tutorial(JSONObject object) throws JSONException {
        id = object.getInt("id");
    }

    public int getId() {
        return id;
    }
}
