package com.quantcast.measurement.service;

import android.app.Activity;

/**
 * Stand-in for the Quantcast measurement SDK (no registry serves it): counts the activities
 * started and stopped, and sends nothing anywhere.
 */
public class QuantcastClient {
    private static int activeActivities;
    private static boolean logging;

    public static synchronized void activityStart(Activity activity, String apiKey, String userId, String[] labels) {
        activeActivities++;
    }

    public static synchronized void activityStop() {
        activeActivities = Math.max(0, activeActivities - 1);
    }

    public static void enableLogging(boolean enabled) {
        logging = enabled;
    }
}
