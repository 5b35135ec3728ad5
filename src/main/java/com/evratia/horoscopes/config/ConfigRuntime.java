/*
 * Answers the app's configuration questions: server addresses, third-party ids and codes, build
 * type, app version and the notification default. Only the two URLs can change while running,
 * because they are read from system properties on each call. The metrics URL falls back to the API
 * URL, so setting the API property alone moves both. Version name and code come from the package
 * manager for the given context.
 */
package com.evratia.horoscopes.config;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.evratia.horoscopes.BuildConfig;

import java.util.Arrays;
import java.util.List;

/**
 * The app's runtime settings. The API and metrics URLs are settings: the system properties
 * horoscopes.api.url and horoscopes.metrics.url point them at another server.
 */
public class ConfigRuntime {
    public static final String API_URL_PROPERTY = "horoscopes.api.url";
    public static final String METRICS_URL_PROPERTY = "horoscopes.metrics.url";

    public String getAppApiURL() {
        return System.getProperty(API_URL_PROPERTY, "http://localhost:8080/");
    }

    public String getMetricsURL() {
        return System.getProperty(METRICS_URL_PROPERTY, getAppApiURL() + "metrics");
    }

    public String getFBAppId() {
        return "100000000000001";
    }

    public List<String> getFBAppReadScope() {
        return Arrays.asList("user_birthday", "user_friends");
    }

    public String getQuantcastKey() {
        return "horoscopes-android-quantcast-key";
    }

    public String getGACode() {
        return "UA-00000000-1";
    }

    public String getAdMobInterstitialCode() {
        return "ca-app-pub-0000000000000000/0000000000";
    }

    public boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    public boolean isRelease() {
        return !BuildConfig.DEBUG;
    }

    public String getAppVer(Context context) {
        return getPackageInfo(context).versionName;
    }

    public String getAppBuild(Context context) {
        return String.valueOf(getPackageInfo(context).versionCode);
    }

    public String getAppReleaseSign() {
        return isRelease() ? "R" : "D";
    }

    public String getNotifDefaultScheduleTime() {
        return "9:00 AM";
    }

    /**
     * The path prefix of the app's deep links.
     */
    public String getAppNamespace() {
        return "/horoscopes";
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Callers get an unchecked exception instead of a checked one, since the lookup is for
            // the app's own package name.
            throw new RuntimeException(e);
        }
    }
}
