package com.evratia.horoscopes.entities;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's settings for the app: upgrade versions, ad codes ("" for none), the interstitial
 * switch and period in hours, and the ask page.
 */
public class Stuff implements Serializable {
    private static final long serialVersionUID = 1L;

    public String upgrade_forced;
    public String upgrade_notify;
    public String ad_top;
    public String ad_bottom;
    public String mmedia_on;
    public String mmedia_period;
    public String ask_url;

    public Stuff(JSONObject json) throws JSONException {
        // All seven keys are required; any missing one throws and no Stuff is made. Values stay
        // strings, even the switch and the period, so callers parse them.
        upgrade_forced = json.getString("upgrade_forced");
        upgrade_notify = json.getString("upgrade_notify");
        ad_top = json.getString("ad_top");
        ad_bottom = json.getString("ad_bottom");
        mmedia_on = json.getString("mmedia_on");
        mmedia_period = json.getString("mmedia_period");
        ask_url = json.getString("ask_url");
    }
}
