package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Analytics tracker: keeps the screen views it is sent.
 */
public class Tracker {
    private final List<String> views = new ArrayList<String>();

    /**
     * Only kept in a list; the SDK sends a hit.
     */
    public synchronized void sendView(String appScreen) {
        views.add(appScreen);
    }

    public synchronized List<String> getViews() {
        return new ArrayList<String>(views);
    }
}
