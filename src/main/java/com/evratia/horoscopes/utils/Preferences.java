/*
 * Stores settings and timestamps in a private SharedPreferences file, reached through the given
 * Activity on every call. Timestamps are epoch milliseconds taken from new Date() and are compared
 * with now using DAY and HOUR. Two gates, canTrackVisitFlag and canNotifyUpgradeApp, both check
 * and record, so each returns true once per interval. canShowMmediaAd only checks and relies on
 * the caller to call saveMmediaTime. Every write commits synchronously.
 */
package com.evratia.horoscopes.utils;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.Date;

public class Preferences {
    private static final String STORAGE = "com.evratia.horoscopes";
    private static final String VISIT_FLAG = "com.evratia.horoscopes.visitFlag";
    private static final String SHCHEDULE_FLAG = "com.evratia.horoscopes.scheduleFlag";
    private static final String SHCHEDULE_TIME = "com.evratia.horoscopes.scheduleTime";
    private static final String MMEDIA_TIME = "com.evratia.horoscopes.mmediaShowTime";
    private static final String AD_COLONY_FIRST_VISIT_DATE = "com.evratia.horoscopes.firstVisitDate";
    private static final String AD_COLONY_LAST_AD_VIEW_DATE = "com.evratia.horoscopes.lastAdColonyAdView";
    private static final String UPGRADE_LAST_NOTIFIED_TIME = "com.evratia.horoscopes.upgradeNotifiedTime";
    private static final long DAY = 24 * 60 * 60 * 1000;         // 24 hours
    private static final long HOUR = 60 * 60 * 1000;             // 60 minutes

    private static SharedPreferences getPreferences(Activity activity) {
        return activity.getSharedPreferences(STORAGE, Activity.MODE_PRIVATE);
    }

    /**
     * Defaults to true, so notifications are on until the user turns them off.
     */
    public static boolean getSettingsNotificationSheduleFlag(Activity activity) {
        return getPreferences(activity).getBoolean(SHCHEDULE_FLAG, true);
    }

    public static void setSettingsNotificationSheduleFlag(Activity activity, boolean flag) {
        getPreferences(activity).edit().putBoolean(SHCHEDULE_FLAG, flag).commit();
    }

    /**
     * Falls back to the configured default when nothing is stored. ScheduleNotifications later
     * parses this string with the h:mm a pattern.
     */
    public static String getSettingsNotificationSheduleTime(Activity activity) {
        return getPreferences(activity).getString(SHCHEDULE_TIME,
                Registry.getConfig().getNotifDefaultScheduleTime());
    }

    public static void setSettingsNotificationSheduleTime(Activity activity, String time) {
        getPreferences(activity).edit().putString(SHCHEDULE_TIME, time).commit();
    }

    public static boolean canTrackVisitFlag(Activity activity) {
        boolean result = false;
        long now = new Date().getTime();
        long storedTime = getPreferences(activity).getLong(VISIT_FLAG, 0);
        // With nothing stored, storedTime is 0, so the first call returns true. After that it
        // returns true only once more than an hour has passed, and the time is saved only when it
        // does.
        if (now > storedTime + HOUR) {
            result = true;
            getPreferences(activity).edit().putLong(VISIT_FLAG, now).commit();
        }
        return result;
    }

    /**
     * Writes only while the value is unset, so later calls keep the first timestamp.
     */
    public static void activateFirstVisitDate(Activity activity) {
        long currentDate = getPreferences(activity).getLong(AD_COLONY_FIRST_VISIT_DATE, 0);
        if (currentDate == 0) {
            getPreferences(activity).edit().putLong(AD_COLONY_FIRST_VISIT_DATE, new Date().getTime()).commit();
        }
    }

    public static int getDaysFromFirstVisit(Activity activity) {
        long firstVisitDate = getPreferences(activity).getLong(AD_COLONY_FIRST_VISIT_DATE, 0);
        long now = new Date().getTime();

        // Clamped at zero, so a clock set backwards gives 0 rather than a negative count. If
        // activateFirstVisitDate never ran, firstVisitDate is 0 and this counts days since the
        // epoch.
        long timeDiff = Math.max(now - firstVisitDate, 0);

        // Integer division rounds down; for example, 47 hours gives 1.
        return (int) (timeDiff / DAY);
    }

    public static long getLastAdColonyAdViewDate(Activity activity) {
        // far-future default so that a missing value counts as "never viewed"
        return getPreferences(activity).getLong(AD_COLONY_LAST_AD_VIEW_DATE, 42949672960000L);
    }

    public static void setLastAdColonyAdViewDate(Activity activity) {
        getPreferences(activity).edit().putLong(AD_COLONY_LAST_AD_VIEW_DATE, new Date().getTime()).commit();
    }

    public static int getDaysFromLastAdColonyView(Activity activity) {
        long now = new Date().getTime();
        long lastAdViewDate = getLastAdColonyAdViewDate(activity);

        // Covers both the far-future default and any stored time ahead of the clock, reporting 100
        // days in either case.
        if (lastAdViewDate > now) {
            return 100;
        }
        return (int) ((now - lastAdViewDate) / DAY);
    }

    private static long getUpgradeLastNotifiedTime(Activity activity) {
        return getPreferences(activity).getLong(UPGRADE_LAST_NOTIFIED_TIME, 0);
    }

    private static void setUpgradeLastNotifiedTime(Activity activity) {
        getPreferences(activity).edit().putLong(UPGRADE_LAST_NOTIFIED_TIME, new Date().getTime()).commit();
    }

    public static boolean canNotifyUpgradeApp(Activity activity) {
        boolean result = false;
        long now = new Date().getTime();
        long lastNotifiedTime = getUpgradeLastNotifiedTime(activity);
        // With nothing stored the difference is huge, so the first call returns true. After that
        // it needs at least 24 full hours; for example, 23h59m gives 0 and returns false.
        int numberOfDays = (int) ((now - lastNotifiedTime) / DAY);
        if (numberOfDays > 0) {
            setUpgradeLastNotifiedTime(activity);
            result = true;
        }
        return result;
    }

    public static boolean canShowMmediaAd(Activity activity, int intervalInHours) {
        boolean result = false;
        long lastShowTime = getPreferences(activity).getLong(MMEDIA_TIME, 0);
        // A stored 0 means the ad was never shown, so showing is allowed at once.
        if (lastShowTime > 0) {
            long mSecsFromLastShow = new Date().getTime() - lastShowTime;
            // Compares whole hours; for example, with an interval of 2, 119 minutes gives 1 and
            // returns false. An interval of 0 or less always passes.
            if (mSecsFromLastShow / HOUR >= intervalInHours) {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    public static void saveMmediaTime(Activity activity) {
        getPreferences(activity).edit().putLong(MMEDIA_TIME, new Date().getTime()).commit();
    }
}
