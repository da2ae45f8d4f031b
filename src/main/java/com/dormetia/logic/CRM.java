package com.dormetia.logic;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A CRM the dealer's messages can be registered with. "id" and "name" are required.
 */
public class CRM implements Serializable {
    private int id;
    private String name;

    public CRM(JSONObject object) throws JSONException {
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
