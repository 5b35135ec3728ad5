package org.openudid;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * Small working replacement of OpenUDID (no registry serves it): makes a random id once, keeps it
 * in the app's preferences and gives the same one afterwards.
 */
public class OpenUDID_manager {
    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";
    private static String openUDID;

    public static synchronized void sync(Context context) {
        // Finishes at once and per app; OpenUDID syncs with other apps asynchronously.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        openUDID = prefs.getString(PREF_KEY, null);
        if (openUDID == null) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            StringBuilder id = new StringBuilder();
            for (byte b : bytes) {
                id.append(String.format("%02x", b));
            }
            openUDID = id.toString();
            prefs.edit().putString(PREF_KEY, openUDID).commit();
        }
    }

    public static synchronized boolean isInitialized() {
        return openUDID != null;
    }

    public static synchronized String getOpenUDID() {
        return openUDID;
    }
}
