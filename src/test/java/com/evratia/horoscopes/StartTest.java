/*
 * Drives the app's entry path under Robolectric: the splash screen, then the authorization screen,
 * which opens an activity chosen by the deep link's path. The SITE, app, host, launch and requests
 * members come from HostedTest.
 */
package com.evratia.horoscopes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evratia.horoscopes.host.AppHost;
import com.evratia.horoscopes.utils.Preferences;
import com.facebook.Session;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends HostedTest {
    @Test
    public void splashStoresFirstVisitAndOpensAuthorizationWithTheLinkAfterASecond() throws Exception {
        Uri link = Uri.parse(SITE + "/tarot");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                new Intent(Intent.ACTION_VIEW, link)).setup().get();
        assertEquals("SplashActivity: [Horoscopes]", AppHost.describe(splash));
        // The first-visit date is stored while the splash is set up, so zero days have passed.
        assertEquals(0, Preferences.getDaysFromFirstVisit(splash));
        assertTrue(app.getSharedPreferences("com.evratia.horoscopes", Context.MODE_PRIVATE)
                .getLong("com.evratia.horoscopes.firstVisitDate", 0) > 0);
        // No activity has been started yet, which shows that the hand-off waits for the delay.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        // Waits 300 ms longer than the one-second delay in the test name before looking for the
        // started activity.
        Thread.sleep(1300);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthorizationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(link, next.getData());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void signInRoutesByTheDeepLinkTracksItAndSchedulesTheNotification() {
        assertTrue(launch("/compatibility/aries") instanceof CompatibiltyActivity);
        assertTrue(Session.getActiveSession().isOpened());
        // Exactly one tracking request is expected, so a repeated call fails the test.
        assertEquals(1, requests("track-deep-link").size());
        assertTrue(requests("track-deep-link").get(0).contains("url=" + SITE + "/compatibility/aries"));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void routesByThePathAfterTheNamespace() {
        // The empty path falls back to ReadingActivity. The "/web/..." entries show that a leading
        // segment is skipped before matching.
        String[][] routes = {{"/web/mobile/dailyluckynumber", "NumbersActivity"}, {"/tarot", "TarotActivity"},
                {"/web/compatibility", "CompatibiltyActivity"}, {"/leo", "ReadingActivity"},
                {"", "ReadingActivity"}};
        host.logIn();
        for (String[] route : routes) {
            Intent intent = new Intent(app, AuthorizationActivity.class).setData(Uri.parse(SITE + route[0]));
            // Passing route[0] as the message names the path that failed.
            assertEquals(route[0], route[1], host.start(intent).getClass().getSimpleName());
        }
    }
}
