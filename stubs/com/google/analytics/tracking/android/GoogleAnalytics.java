package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;

/**
 * Stand-in for the Google Analytics SDK (no registry serves it): gives one tracker per code and
 * sends nothing anywhere.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final HashMap<String, Tracker> trackers = new HashMap<String, Tracker>();
    private boolean debug;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * Only stored; unlike the SDK, this turns on no debug logging.
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker();
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }
}
