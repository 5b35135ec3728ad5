package com.evratia.horoscopes.entities;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * An offer the API lists for the day; the app keeps none of its fields.
 */
public class Offer implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The JSON is accepted but never read, so any shape parses.
     */
    public Offer(JSONObject json) {
    }
}
