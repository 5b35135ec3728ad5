package com.evratia.horoscopes.entities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Facebook friend of the user, as the API lists them under a sign.
 */
public class Friend implements Serializable {
    private static final long serialVersionUID = 1L;

    public String uid;
    public String first_name;

    public Friend(JSONObject json) throws JSONException {
        // uid and first_name are both required; a missing one throws JSONException.
        uid = json.getString("uid");
        first_name = json.getString("first_name");
    }

    public String getSquarePic() {
        // Only builds the URL from the uid; no request is made here.
        return "http://graph.facebook.com/" + uid + "/picture?type=square";
    }
}
