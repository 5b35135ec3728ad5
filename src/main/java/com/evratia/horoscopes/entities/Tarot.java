/*
 * Reads the card's title and text from JSON; if either key is missing, getString throws
 * JSONException. It is Serializable so a fragment can save it.
 */
package com.evratia.horoscopes.entities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tarot card of the day.
 */
public class Tarot implements Serializable {
    private static final long serialVersionUID = 1L;

    public String title;
    public String text;

    public Tarot(JSONObject json) throws JSONException {
        title = json.getString("title");
        text = json.getString("text");
    }
}
