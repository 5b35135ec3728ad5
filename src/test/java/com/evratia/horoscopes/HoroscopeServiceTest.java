/*
 * Drives the horoscope sync through ReadingActivity and the host's API server. It checks what the
 * first fetch sends and caches, when a cached day skips the network, how a short window is
 * refilled and old rows removed, and which screen opens for maintenance, a rejected token, an
 * out-of-range day setting or an unreadable answer. Server behaviour is steered through
 * host.server.settings and the API URL system property. answerOfReload reduces one forced reload
 * to the class name of the screen it starts.
 */
package com.evratia.horoscopes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateFormat;

import com.evratia.horoscopes.config.ConfigRuntime;
import com.evratia.horoscopes.services.HoroscopeService;
import com.evratia.horoscopes.utils.DBCache;
import com.evratia.horoscopes.utils.DataParser;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.openudid.OpenUDID_manager;
import org.robolectric.shadows.ShadowDialog;

public class HoroscopeServiceTest extends HostedTest {
    /**
     * Date offset days from today, in the yyyy-MM-dd form the cache is keyed by; Calendar.add
     * carries over, so offset 1 on a month's last day gives the next month's first.
     */
    private static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, offset);
        return DateFormat.format("yyyy-MM-dd", calendar.getTime()).toString();
    }

    @Test
    public void syncFetchesWithTokenUdidAndVersionCachesEachDayAndShowsProgress() {
        open(ReadingActivity.class);
        List<String> fetches = requests("async-horoscopes");
        // Opening makes exactly one fetch, and its recorded request carries the token, client,
        // OpenUDID and app version.
        assertEquals(1, fetches.size());
        assertTrue(fetches.get(0), fetches.get(0).contains("access_token=local-token, client=android, udid="
                + OpenUDID_manager.getOpenUDID() + ", v=1.0"));
        DBCache cache = new DBCache(app);
        // Offsets -1 to 4 cover yesterday through four days ahead, six rows filled by that one
        // fetch.
        for (int offset = -1; offset <= 4; offset++) {
            assertNotNull(day(offset), cache.get(day(offset)));
        }
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(app.getString(R.string.loadingProgress), shadowOf(progress).getMessage());
        // The first dialog shown is the sync progress, already dismissed once the sync is done.
        assertFalse(progress.isShowing());
        app.sendBroadcast(new Intent(BaseActivity.HoroscopeDataReceiver.ACTION_RESP)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("MSG", "MSG_SPLASH"));
        // Idling delivers the broadcast, so the loading dialog it triggers is shown before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // Pausing and resuming the top activity, then settling, must hide the dialog the splash
        // message showed.
        host.stack.get(host.stack.size() - 1).pause().resume();
        host.settle();
        assertFalse(loading.isShowing());
    }

    @Test
    public void cachedDaysAreServedWithoutFetchingUnlessForced() {
        ReadingActivity activity = (ReadingActivity) open(ReadingActivity.class);
        // A non-forced sync with the days already cached makes no request, so the count stays 1;
        // reloadHoroscope forces one and raises it to 2.
        activity.syncHoroscopeUpdate(new Intent(activity, HoroscopeService.class), false);
        host.settle();
        assertEquals(1, requests("async-horoscopes").size());
        activity.reloadHoroscope();
        host.settle();
        assertEquals(2, requests("async-horoscopes").size());
    }

    @Test
    public void aMissingDayThreeAheadIsRefilledInTheBackgroundAndExpiredRowsAreCleaned() throws Exception {
        // With the server sending only two days ahead, the day three ahead is missing after the
        // first fetch and must be fetched again in the background.
        host.server.settings.put("days_ahead", 2);
        // A row keyed by a long-past date, which the sync is expected to delete.
        new DBCache(app).set("2000-01-01", new byte[]{1}, -1);
        open(ReadingActivity.class);
        assertEquals(2, requests("async-horoscopes").size());
        assertNull(new DBCache(app).get("2000-01-01"));
        assertNotNull(new DBCache(app).get(day(2)));
    }

    @Test(expected = JSONException.class)
    public void aMissingKeyFailsTheParseInsteadOfGivingNull() throws Exception {
        // Only upgrade_forced is given, so parsing must throw JSONException for a missing key
        // instead of leaving a field null.
        DataParser.toStuff(new JSONObject("{\"stuff\":{\"upgrade_forced\":\"1.0\"}}"));
    }

    private String answerOfReload(BaseActivity activity) {
        activity.reloadHoroscope();
        // Runs the service the reload started, then idles the main looper so the activity acts on
        // its result.
        host.runService(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        // At most one screen may open per reload; a second started activity fails the test.
        assertNull(shadowOf(app).getNextStartedActivity());
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void maintenanceBadTokenAndEmptyOrUnreadableAnswersOpenTheirScreens() throws Exception {
        BaseActivity activity = (BaseActivity) open(ReadingActivity.class);
        // Each condition is set, checked and undone before the next, so one error is active per
        // reload; logIn is repeated after each token change.
        host.server.settings.put("maintenance", true);
        assertEquals(MaintenanceActivity.class.getName(), answerOfReload(activity));
        host.server.settings.put("maintenance", false);
        host.token = "unknown-token";
        host.logIn();
        assertEquals(AuthorizationActivity.class.getName(), answerOfReload(activity));
        host.token = "local-token";
        host.logIn();
        // days_behind -5 is expected to open the no-data screen, while 1 gives an answer that
        // opens no screen.
        host.server.settings.put("days_behind", -5);
        assertEquals(NoDataAvailableActivity.class.getName(), answerOfReload(activity));
        host.server.settings.put("days_behind", 1);
        assertEquals(null, answerOfReload(activity));
        // Requests under the missing/ path are expected to come back unreadable, which also leads
        // to the no-data screen.
        System.setProperty(ConfigRuntime.API_URL_PROPERTY, host.server.getURL() + "missing/");
        assertEquals(NoDataAvailableActivity.class.getName(), answerOfReload(activity));
    }
}
