/*
 * Reports named events as GET requests to the metrics URL from the runtime config. The short track
 * overloads feed track(name, value, count). That method appends "-android" to the name, adds value
 * only when it is non-null, and adds count only when it is positive. The RequestParams overload
 * then adds client=android and sends the request with a fresh client and no response handler.
 * trackImpression also sends a screen view to Google Analytics.
 */
package com.evratia.horoscopes.utils;

import android.content.Context;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

public class Metrics {

    public static void track(String name) {
        track(name, null, 0);
    }

    public static void track(String name, String value) {
        track(name, value, 0);
    }

    public static void track(String name, String value, int count) {
        RequestParams params = new RequestParams();
        // name must not be null, because concat is called on it.
        params.put("name", name.concat("-android"));
        if (value != null) {
            params.put("value", value);
        }
        if (count > 0) {
            params.put("count", Integer.toString(count));
        }
        track(params);
    }

    public static void trackImpression(String name, Context ctx, String googleAnalyticsParam) {
        Metrics.track("impression", name);
        GoogleAnalytics.getInstance(ctx).getTracker(
                Registry.getConfig().getGACode()).sendView(googleAnalyticsParam);
    }

    public static void track(RequestParams params) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        params.put("client", "android");
        httpClient.get(Registry.getConfig().getMetricsURL(), params, null);
    }
}
