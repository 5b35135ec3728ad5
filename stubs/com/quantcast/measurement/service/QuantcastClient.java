package com.quantcast.measurement.service;

import android.app.Activity;

/**
 * Stand-in for the Quantcast measurement SDK (no registry serves it): measures nothing and sends
 * nothing anywhere.
 */
public class QuantcastClient {
    private static boolean logging;

    /**
     * Empty, unlike the SDK, which starts a measurement session here.
     */
    public static void activityStart(Activity activity, String apiKey, String userId, String[] labels) {
    }

    public static void activityStop() {
    }

    public static void enableLogging(boolean enabled) {
        logging = enabled;
    }
}
