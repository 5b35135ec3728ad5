/*
 * Parses a reading from the API's JSON: its text fields, the feed object kept as JSON text,
 * actions kept as strings for Action.fromJSONs, and a Friend built from each entry of the friends
 * array. Name lookups over an array of readings go through findIndexByName, and findByName wraps
 * it to return the reading itself or null. The sign image is the drawable named signs_ plus the
 * reading's name.
 */
package com.evratia.horoscopes.entities;

import android.content.Context;

import com.evratia.horoscopes.fb.Action;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One sign's reading for one day. Equality stays by identity: the three days of a sign share a
 * name.
 */
public class Reading implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    public String title;
    public String text;
    public String feed;
    private ArrayList<String> actions = new ArrayList<String>();
    private ArrayList<Friend> friends = new ArrayList<Friend>();

    public Reading(JSONObject json) throws JSONException {
        name = json.getString("name");
        title = json.getString("title");
        text = json.getString("text");
        feed = json.getJSONObject("feed").toString();
        Action.putJSONs(json.getJSONArray("actions"), actions);
        JSONArray items = json.getJSONArray("friends");
        for (int i = 0; i < items.length(); i++) {
            friends.add(new Friend(items.getJSONObject(i)));
        }
    }

    public ArrayList<Action> getFBActions() {
        return Action.fromJSONs(actions);
    }

    public ArrayList<Friend> getFriends() {
        // Returns the field's own list, so changes made by callers reach this reading.
        return friends;
    }

    public int getSignImgId(Context context) {
        return context.getResources().getIdentifier("signs_" + name, "drawable", context.getPackageName());
    }

    public static int findIndexByName(Reading[] readings, String name) {
        for (int i = 0; i < readings.length; i++) {
            // Null slots are skipped, and the first reading with the name wins.
            if (readings[i] != null && readings[i].name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public static Reading findByName(Reading[] readings, String name) {
        int i = findIndexByName(readings, name);
        return i == -1 ? null : readings[i];
    }
}
