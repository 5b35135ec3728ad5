/*
 * A broadcast receiver run by the daily alarm that ScheduleNotifications sets. Each delivery posts
 * a notification that cancels itself when tapped and opens AuthorizationActivity.
 */
package com.evratia.horoscopes.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;

import com.evratia.horoscopes.AuthorizationActivity;
import com.evratia.horoscopes.R;

public final class TimeAlarm extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent notificationIntent = new Intent(context, AuthorizationActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity starts from a receiver's context,
        // not from an activity.
        PendingIntent pintent = PendingIntent.getActivity(context, 0, notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Resources res = context.getResources();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent(pintent)
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker(res.getString(R.string.notifTitle))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(res.getString(R.string.notifTitle))
                .setContentText(res.getString(R.string.notifText));
        Notification notification = builder.build();
        // The id is always 0, so each new notification replaces the previous one if it is still
        // showing.
        manager.notify(0, notification);
    }
}
