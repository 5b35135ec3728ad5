/*
 * Writes message as a verbose log line, except in release builds.
 */
package com.evratia.horoscopes.utils;

import android.util.Log;

public class Logging {
    public static void log(String tag, Object message) {
        if (!Registry.getConfig().isRelease()) {
            Log.v(tag, "" + message);
        }
    }
}
