/*
 * Adds sign, gender and birthday to the friend fields read from the user JSON. Sign is required,
 * while gender and birthday use optString, so absent keys become empty strings. getGender maps the
 * gender to the ad request's constants, and getBirthDate parses the birthday.
 */
package com.evratia.horoscopes.entities;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user; sign is "" until the user has chosen one.
 */
public class User extends Friend {
    private static final long serialVersionUID = 1L;

    public String sign;
    public String gender;
    public String birthday;

    public User(JSONObject json) throws JSONException {
        super(json);
        sign = json.getString("sign");
        gender = json.optString("gender");
        birthday = json.optString("birthday");
    }

    public int getGender() {
        if (gender.equals("male")) {
            return PublisherAdRequest.GENDER_MALE;
        }
        if (gender.equals("female")) {
            return PublisherAdRequest.GENDER_FEMALE;
        }
        // Anything other than exactly male or female, the empty string included, counts as
        // unknown.
        return PublisherAdRequest.GENDER_UNKNOWN;
    }

    /**
     * The birthday comes as Facebook gives it, "MM/dd/yyyy"; null when absent or unreadable.
     */
    public Date getBirthDate() {
        try {
            return new SimpleDateFormat("MM/dd/yyyy", Locale.US).parse(birthday);
        } catch (ParseException e) {
            return null;
        }
    }
}
