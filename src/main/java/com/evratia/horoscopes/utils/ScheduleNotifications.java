/*
 * Keeps one daily repeating alarm in step with the notification settings stored in Preferences.
 * Each setter stores the new value, then calls shedule. shedule cancels any pending alarm for
 * TimeAlarm. If the flag is on and the stored time parses, it sets an RTC_WAKEUP alarm that
 * repeats every day at that time. A stored time that fails to parse turns the flag off and resets
 * the time to the configured default.
 */
package com.evratia.horoscopes.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class ScheduleNotifications {

    /**
     * Stored times must match this pattern, for example "7:30 PM". The AM/PM markers follow the
     * default locale.
     */
    public static final String OPTION_FORMAT = "h:mm a";

    public static boolean getSheduledFlag(Activity activity) {
        return Preferences.getSettingsNotificationSheduleFlag(activity);
    }

    public static void setSheduledFlag(Activity activity, boolean flag) {
        Preferences.setSettingsNotificationSheduleFlag(activity, flag);
        shedule(activity);
    }

    public static String getSheduledTime(Activity activity) {
        return Preferences.getSettingsNotificationSheduleTime(activity);
    }

    public static void setSheduledTime(Activity activity, String time) {
        Preferences.setSettingsNotificationSheduleTime(activity, time);
        shedule(activity);
    }

    public static void shedule(Activity activity) {
        String selectedTime = getSheduledTime(activity);
        boolean selectedFlag = getSheduledFlag(activity);
        Calendar alarmTime = getAlarmTime(selectedTime);
        if (alarmTime == null) {
            selectedFlag = false;
            Preferences.setSettingsNotificationSheduleFlag(activity, false);
            Preferences.setSettingsNotificationSheduleTime(activity, Registry.getConfig().getNotifDefaultScheduleTime());
        }

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(activity, TimeAlarm.class);
        // The context, request code 0 and intent are the same on every call, so this matches the
        // PendingIntent from earlier calls. That lets cancel remove the old alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(activity.getApplicationContext(), 0, intent, 0);
        // Cancelling first means turning the option off, or changing the time, leaves no stale
        // alarm behind.
        alarmManager.cancel(pendingIntent);
        // do not shedule if option is off
        if (selectedFlag && alarmTime != null) {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        }
    }

    private static Calendar getAlarmTime(String selectedTime) {
        Calendar result = null;
        SimpleDateFormat format = new SimpleDateFormat(OPTION_FORMAT);
        try {
            Calendar selected = Calendar.getInstance();
            selected.setTime(format.parse(selectedTime));
            Calendar now = Calendar.getInstance();
            Calendar alarmTime = Calendar.getInstance();
            now.setTime(new Date());
            alarmTime.setTime(new Date());
            // Only the hour and minute are copied onto today; seconds and milliseconds stay as
            // they are now.
            alarmTime.set(Calendar.HOUR_OF_DAY, selected.get(Calendar.HOUR_OF_DAY));
            alarmTime.set(Calendar.MINUTE, selected.get(Calendar.MINUTE));
            // If the time has already passed today, the first alarm moves 24 hours ahead. For
            // example, at 8:00 PM a choice of 7:30 PM first fires tomorrow.
            if (alarmTime.before(now)) {
                alarmTime.add(Calendar.HOUR_OF_DAY, 24);
            }
            result = alarmTime;
        } catch (ParseException e) {
        }
        // null when selectedTime does not parse, which makes shedule reset the settings.
        return result;
    }
}
