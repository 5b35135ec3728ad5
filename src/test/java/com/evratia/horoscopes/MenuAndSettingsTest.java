/*
 * Covers the menu, the settings screen and daily notifications. Menu items start their screens
 * with the user and readings attached. Settings listeners change the sign on the server and
 * reschedule or cancel the alarm. A user without a sign picks one in SignSelectorActivity, and
 * ScheduleNotifications sets a daily alarm whose broadcast posts a notification. Preference
 * changes go through change, and alarms are inspected through alarms().
 */
package com.evratia.horoscopes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.evratia.horoscopes.config.ConfigRuntime;
import com.evratia.horoscopes.utils.ScheduleNotifications;
import com.evratia.horoscopes.utils.TimeAlarm;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@SuppressWarnings("deprecation")
public class MenuAndSettingsTest extends HostedTest {
    /**
     * Looked up on each call, so assertions see the alarms scheduled so far.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Calls the preference's change listener as picking a value would and returns whether it
     * accepted the value; the value itself is not stored by this call, and a preference without a
     * listener throws NullPointerException.
     */
    private static boolean change(Preference preference, Object value) {
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    public void menuItemsOpenTheirScreensAndBackMovesTheTaskBack() {
        ReadingActivity activity = (ReadingActivity) open(ReadingActivity.class);
        int[] items = {R.id.reading, R.id.compatibility, R.id.numbers, R.id.tarot, R.id.ask, R.id.settings};
        Class<?>[] screens = {ReadingActivity.class, CompatibiltyActivity.class, NumbersActivity.class,
                TarotActivity.class, AskActivity.class, SettingsActivity.class};
        Intent next = null;
        // items and screens are paired by index, so both arrays must keep the same length and
        // order.
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            next = shadowOf(app).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
        // next is now the settings intent, the last one started, which must carry the user and the
        // twelve readings.
        assertEquals(activity.user, next.getSerializableExtra("user"));
        assertEquals(12, ((java.util.List<?>) next.getSerializableExtra("reading")).size());
        // Back on the reading screen moves the task to the background instead of closing it.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void settingsChangeTheSignAndTheNotificationAndShowTheVersion() {
        ReadingActivity reading = (ReadingActivity) open(ReadingActivity.class);
        shadowOf(reading).clickMenuItem(R.id.settings);
        SettingsActivity settings = (SettingsActivity) host.settle();
        ListPreference sign = (ListPreference) settings.findPreference("sign");
        assertEquals(12, sign.getEntries().length);
        // The signed-in user's sign is Leo, so the summary starts there and follows the accepted
        // change.
        assertEquals("Leo", sign.getSummary());
        assertTrue(change(sign, "aries"));
        assertEquals("Aries", sign.getSummary());
        // Settling lets the sign change reach the server before its request is checked.
        host.settle();
        assertTrue(requests("change-sign").get(0).contains("sign=aries"));
        assertEquals("1.0 (R1)", settings.findPreference("appVer").getSummary());

        // The list has 48 entries; choosing 7:30 AM must schedule the next alarm at 7:30 local
        // time.
        ListPreference time = (ListPreference) settings.findPreference("notificationTime");
        assertEquals(48, time.getEntries().length);
        change(time, "7:30 AM");
        Calendar alarm = Calendar.getInstance();
        alarm.setTimeInMillis(alarms().getNextScheduledAlarm().triggerAtTime);
        assertEquals(7, alarm.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, alarm.get(Calendar.MINUTE));
        CheckBoxPreference flag = (CheckBoxPreference) settings.findPreference("notificationFlag");
        // Turning the flag off must cancel the alarm and disable the time choice.
        change(flag, false);
        assertNull(alarms().getNextScheduledAlarm());
        assertFalse(time.isEnabled());

        settings.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(host.settle() instanceof ReadingActivity);
    }

    @Test
    public void aUserWithoutASignPicksOneInTheSelector() throws Exception {
        host.token = "new-user-token";
        // This token's user has no sign, so launching without a route is expected to land on the
        // selector.
        SignSelectorActivity selector = (SignSelectorActivity) launch(null);
        GridView grid = (GridView) selector.findViewById(R.id.gridview);
        assertEquals(12, grid.getAdapter().getCount());
        // Position 5 is the sixth sign, Virgo, drawn with its name, colour and icon.
        View virgo = grid.getAdapter().getView(5, null, grid);
        TextView title = (TextView) virgo.findViewById(R.id.text);
        assertEquals("Virgo", title.getText().toString());
        assertEquals(app.getResources().getColor(R.color.sign_color_1), title.getCurrentTextColor());
        assertEquals(app.getResources().getIdentifier("signs_virgo", "drawable", app.getPackageName()),
                ScreensTest.imageOf(virgo.findViewById(R.id.icon)));
        // With the API under missing/, the first tap fails: its progress dialog must close and the
        // selector stays.
        System.setProperty(ConfigRuntime.API_URL_PROPERTY, host.server.getURL() + "missing/");
        virgo.findViewById(R.id.icon).performClick();
        Dialog changing = ShadowDialog.getLatestDialog();
        host.settle();
        assertFalse(changing.isShowing());
        // Restoring the URL lets the second tap save virgo and open the reading screen on that
        // sign.
        System.setProperty(ConfigRuntime.API_URL_PROPERTY, host.server.getURL());
        virgo.findViewById(R.id.icon).performClick();
        ReadingActivity reading = (ReadingActivity) host.settle();
        assertEquals("virgo", reading.user.sign);
        assertEquals("Virgo", ScreensTest.text(ScreensTest.page(reading), R.id.readingSignName));
    }

    @Test
    public void theDailyAlarmPostsANotificationOpeningAuthorization() {
        // The activity is only created, not started, and serves as the Context for scheduling.
        Activity activity = Robolectric.buildActivity(SplashActivity.class).get();
        ScheduleNotifications.setSheduledTime(activity, "10:00 PM");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        // The alarm's saved broadcast is handed to TimeAlarm directly, which must post
        // notification 0 opening AuthorizationActivity.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new TimeAlarm().onReceive(app, fired);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals(app.getString(R.string.notifTitle), shadowOf(notification).getContentTitle());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AuthorizationActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void aBadStoredTimeTurnsTheNotificationOffWithTheDefaultTime() {
        Activity activity = Robolectric.buildActivity(SplashActivity.class).get();
        // An unparseable time schedules nothing, turns the flag off and stores the default 9:00
        // AM.
        ScheduleNotifications.setSheduledTime(activity, "25 o'clock");
        assertNull(alarms().getNextScheduledAlarm());
        assertFalse(ScheduleNotifications.getSheduledFlag(activity));
        assertEquals("9:00 AM", ScheduleNotifications.getSheduledTime(activity));
    }
}
