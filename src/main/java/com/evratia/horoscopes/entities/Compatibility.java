/*
 * Parses one sign's compatibility record from the API's JSON and answers questions about its best
 * and worst match. toMap flattens both matches into string maps, and each accessor picks its map
 * by the isMost flag: true for most, false for least. Actions are stored as strings through
 * Action.putJSONs, and getFBActions rebuilds them into Action objects on each call.
 */
package com.evratia.horoscopes.entities;

import com.evratia.horoscopes.fb.Action;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sign's most and least compatible signs, with friendship, love and work ratings from "0" to
 * "100".
 */
public class Compatibility implements Serializable {
    private static final long serialVersionUID = 1L;

    public String sign;
    private HashMap<String, String> most;
    private HashMap<String, String> least;
    private ArrayList<String> actions = new ArrayList<String>();

    public Compatibility(JSONObject json) throws JSONException {
        sign = json.getString("sign");
        most = toMap(json.getJSONObject("most"));
        least = toMap(json.getJSONObject("least"));
        Action.putJSONs(json.getJSONArray("actions"), actions);
    }

    private static HashMap<String, String> toMap(JSONObject json) throws JSONException {
        HashMap<String, String> result = new HashMap<String, String>();
        // Each of these keys must be present, or getString throws JSONException and the whole
        // record fails to parse.
        for (String key : new String[]{"sign", "friendship", "love", "work"}) {
            result.put(key, json.getString(key));
        }
        // The feed object is kept as its JSON text, so the map stays String to String.
        result.put("feed", json.getJSONObject("feed").toString());
        return result;
    }

    public String compat_sign(boolean isMost) {
        return (isMost ? most : least).get("sign");
    }

    public String friendship(boolean isMost) {
        return (isMost ? most : least).get("friendship");
    }

    public String love(boolean isMost) {
        return (isMost ? most : least).get("love");
    }

    public String work(boolean isMost) {
        return (isMost ? most : least).get("work");
    }

    public String feed(boolean isMost) {
        return (isMost ? most : least).get("feed");
    }

    public ArrayList<Action> getFBActions() {
        return Action.fromJSONs(actions);
    }

    public static int findIndexByName(Compatibility[] compatibility, String name) {
        for (int i = 0; i < compatibility.length; i++) {
            if (compatibility[i] != null && compatibility[i].sign.equals(name)) {
                return i;
            }
        }
        // -1 when no non-null entry has that sign; null slots are skipped, and the first match
        // wins.
        return -1;
    }
}
