/*
 * An Application subclass holding process-wide statics: a lazily built ConfigRuntime, one shared
 * AsyncHttpClient with a 100 second timeout, and a cached tablet flag. The Facebook helpers reuse
 * the active Session or build one with the configured app id. The token they yield goes, together
 * with client=android, into the query of every API POST sent through makePostRequest. The track
 * methods post without a handler, and makeTrackVisitRequest sends at most once per hour, as
 * decided by Preferences.
 */
package com.evratia.horoscopes.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;

import com.facebook.Session;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.evratia.horoscopes.config.ConfigRuntime;

public final class Registry extends Application {

    private static ConfigRuntime config;
    private static AsyncHttpClient httpClient;
    private static Boolean isTablet = null;


    public static ConfigRuntime getConfig() {
        if (config == null) {
            config = new ConfigRuntime();
        }
        return config;
    }

    public static Session getFBSession(Activity act) {
        Session session = Session.getActiveSession();
        // && binds tighter than ||. A new session is built either when act is given and there is
        // no active session, or when the active session is closed. With act null and no session,
        // null is returned.
        if (act != null && session == null || session != null && session.getState().isClosed()) {
            session = new Session.Builder(act).setApplicationId(getConfig().getFBAppId()).build();
            Session.setActiveSession(session);
        }
        return session;
    }

    public static void clearFBSession() {
        Session session = getFBSession(null);
        if (session != null && session.isOpened()) {
            session.closeAndClearTokenInformation();
        }
    }

    public static String getFBAccessToken() {
        // With no open session this stays empty, so access_token is sent with an empty value.
        String result = "";
        Session session = getFBSession(null);
        if (session != null && session.isOpened()) {
            result = Session.getActiveSession().getAccessToken();
        }
        return result;
    }

    public static AsyncHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new AsyncHttpClient();
            // set 100 second timeout
            httpClient.setTimeout(100000);
        }
        return httpClient;
    }

    public static String getCommonArgs() {
        return "access_token=" + getFBAccessToken() + "&client=android";
    }

    public static void makePostRequest(String urlParam, RequestParams params, AsyncHttpResponseHandler handler) {
        // urlParam sits between the base URL and the query; for example, "resolutions" becomes
        // base + "resolutions?access_token=…&client=android". params travel in the POST body.
        getHttpClient().post(getConfig().getAppApiURL() + urlParam + "?" + getCommonArgs(), params, handler);
    }

    public static void makeResolutionsRequest(RequestParams params, AsyncHttpResponseHandler handler) {
        makePostRequest("resolutions", params, handler);
    }

    public static void makeTrackVisitRequest(Activity activity) {
        if (Preferences.canTrackVisitFlag(activity)) {
            RequestParams params = new RequestParams();
            params.put("trackVisit", "1");
            makePostRequest("trackVisit", params, null);
        }
    }

    public static void trackDeepLink(Uri url) {
        if(url != null) {
            RequestParams params = new RequestParams();
            params.put("url", url.toString());
            makePostRequest("track-deep-link", params, null);
        }
    }

    public static boolean isTablet(Context context) {
        // Computed once from the first context passed in and cached for the life of the process.
        if (isTablet == null) {
            try {
                // The masked screen size must be at least XLARGE. Any error while reading it gives
                // false.
                isTablet = (context.getResources().getConfiguration().screenLayout
                        & Configuration.SCREENLAYOUT_SIZE_MASK)
                        >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
            } catch (Throwable e) {
                isTablet = false;
            }
        }
        return isTablet;
    }
}
