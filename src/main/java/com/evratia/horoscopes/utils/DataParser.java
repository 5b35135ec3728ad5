package com.evratia.horoscopes.utils;

import com.evratia.horoscopes.entities.Compatibility;
import com.evratia.horoscopes.entities.Numbers;
import com.evratia.horoscopes.entities.Offer;
import com.evratia.horoscopes.entities.Reading;
import com.evratia.horoscopes.entities.Stuff;
import com.evratia.horoscopes.entities.Tarot;
import com.evratia.horoscopes.entities.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts API JSON responses into entity objects. Any missing key raises JSONException rather
 * than returning null.
 */
public class DataParser {

    public static final String DATA_SIGNS = "signs";
    public static final String DATA_COMPAT = "compat";
    public static final String DATA_NUMS = "nums";
    public static final String DATA_TAROT = "tarot";
    public static final String DATA_STUFF = "stuff";
    public static final String DATA_OFFER = "offer";
    public static final String DATA_USER = "user";

    /**
     * Parse user data
     *
     * @param data JSONObject
     * @return User
     * @throws JSONException
     */
    public static User toUser(JSONObject data) throws JSONException {
        return new User(data.getJSONObject(DATA_USER));
    }

    /**
     * Parse predictions data
     *
     * @param data JSONObject
     * @return array of Reading objects
     * @throws JSONException
     */
    public static Reading[] toReading(JSONObject data) throws JSONException {
        // The size is fixed at 12. More than 12 signs throws ArrayIndexOutOfBoundsException, and
        // fewer leaves null slots at the end.
        Reading[] result = new Reading[12];
        JSONArray items = data.getJSONArray(DATA_SIGNS);
        for (int i = 0; i < items.length(); i++) {
            result[i] = new Reading(items.getJSONObject(i));
        }
        return result;
    }

    /**
     * Parse compatibilities data
     *
     * @param data JSONObject
     * @return array of Compatibility objects
     * @throws JSONException
     */
    public static Compatibility[] toCompatibility(JSONObject data) throws JSONException {
        // Same fixed 12-slot rule as toReading: extra items overflow, and missing ones stay null.
        Compatibility[] result = new Compatibility[12];
        // Reads the "compatibilities" key, which has no DATA_ constant, unlike most other parsers.
        JSONArray items = data.getJSONArray("compatibilities");
        for (int i = 0; i < items.length(); i++) {
            result[i] = new Compatibility(items.getJSONObject(i));
        }
        return result;
    }

    /**
     * Parse numbers data
     *
     * @param data JSONObject
     * @return Numbers object
     * @throws JSONException
     */
    public static Numbers toNumbers(JSONObject data) throws JSONException {
        // Reads "num", not the DATA_NUMS value "nums".
        return new Numbers(data.getJSONObject("num"));
    }

    /**
     * Parse tarot data
     *
     * @param data JSONObject
     * @return Tarot object
     * @throws JSONException
     */
    public static Tarot toTarot(JSONObject data) throws JSONException {
        return new Tarot(data.getJSONObject(DATA_TAROT));
    }

    /**
     * Parse stuff data
     *
     * @param data JSONObject
     * @return Stuff object
     * @throws JSONException
     */
    public static Stuff toStuff(JSONObject data) throws JSONException {
        return new Stuff(data.getJSONObject(DATA_STUFF));
    }

    /**
     * Parse offers data
     *
     * @param data JSONObject
     * @return array of Offer objects
     * @throws JSONException
     */
    public static Offer[] toOffer(JSONObject data) throws JSONException {
        // Unlike the sign-based arrays, offers are sized by the response, so an empty array yields
        // a zero-length result.
        List<Offer> result = new ArrayList<Offer>();
        JSONArray items = data.getJSONArray("offers");
        for (int i = 0; i < items.length(); i++) {
            result.add(new Offer(items.getJSONObject(i)));
        }
        return result.toArray(new Offer[result.size()]);
    }
}
