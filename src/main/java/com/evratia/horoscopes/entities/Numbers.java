/*
 * Reads the three lucky numbers from JSON. It also maps a number to the drawable named num_ plus
 * that number, so 7 gives num_7. getIdentifier returns 0 when no such drawable exists.
 */
package com.evratia.horoscopes.entities;

import android.content.Context;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The day's three lucky numbers, each from 0 to 9.
 */
public class Numbers implements Serializable {
    private static final long serialVersionUID = 1L;

    public int num1;
    public int num2;
    public int num3;

    public Numbers(JSONObject json) throws JSONException {
        num1 = json.getInt("num1");
        num2 = json.getInt("num2");
        num3 = json.getInt("num3");
    }

    public static int getImageResourceId(Context context, int number) {
        return context.getResources().getIdentifier("num_" + number, "drawable", context.getPackageName());
    }
}
