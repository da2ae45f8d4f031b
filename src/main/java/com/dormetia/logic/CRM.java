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
    private String email;

    public CRM(JSONObject object) throws JSONException {
        id = object.getInt("id");
        name = object.getString("name");
        email = object.isNull("email") ? null : object.getString("email");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
