/*
 * Checks the app's services around the readings against the hosted app and its API replacement:
 * forced and optional upgrades, banner and interstitial ads, the SyreDor mediation bridge, metrics
 * and analytics tracking, and the device id. The upgrade tests change the server's settings before
 * opening a screen, so the change is already in the data the screen receives. The interstitial and
 * SyreDor tests instead build a splash activity without running it and call the services directly.
 * Results are read back through Robolectric's shadows or the requests the server saw.
 */
package com.evratia.horoscopes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.evratia.horoscopes.utils.Preferences;
import com.evratia.horoscopes.utils.Registry;
import com.google.ads.AdRequest;
import com.google.ads.mediation.MediationInterstitialAdapter;
import com.google.ads.mediation.MediationInterstitialListener;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.syredor.SyreDorAdapter;
import com.syredor.SyreDorServerParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.openudid.OpenUDID_manager;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class AppServicesTest extends HostedTest {
    @Test
    public void aVersionBelowTheForcedUpgradeBlocksWithADialogAndHidesTheAds() throws Exception {
        // Set before the screen opens; going by the test's name, the app's own version is below
        // 1.5.
        host.server.settings.getJSONObject("stuff").put("upgrade_forced", "1.5");
        Activity activity = open(ReadingActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Critical upgrade available", shadowOf(dialog).getTitle());
        // Not cancelable, so the dialog can only be left through its button.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.topAd).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bottomAd).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the click queued before the market intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.evratia.horoscopes", market.getDataString());
    }

    @Test
    public void anUpgradeNoticeShowsAtMostOnceADay() throws Exception {
        host.server.settings.getJSONObject("stuff").put("upgrade_notify", "1.5");
        BaseActivity activity = (BaseActivity) open(ReadingActivity.class);
        // A second sync with the same notify version follows: reloadHoroscope starts it, and
        // settle plays it to the end.
        activity.reloadHoroscope();
        host.settle();
        int notices = 0;
        for (Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
            if ("Upgrade available".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                notices++;
            }
        }
        // Exactly one notice across both syncs, and unlike a forced upgrade, the top banner stays
        // visible.
        assertEquals(1, notices);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.topAd).getVisibility());
    }

    @Test
    public void bannersComeFromTheAdCodesAndTheBelowTheFoldOneShowsOnceLoaded() {
        ReadingActivity activity = (ReadingActivity) open(ReadingActivity.class);
        // The banner is the first child of the topAd container, and its unit id must equal the
        // ad_top code the server sent.
        PublisherAdView top = (PublisherAdView) ((LinearLayout) activity.findViewById(R.id.topAd)).getChildAt(0);
        assertEquals(activity.stuff.ad_top, top.getAdUnitId());
        BaseFragment page = ScreensTest.page(activity);
        View belowTheFold = page.layout.findViewById(R.id.bottomAdBTF);
        assertEquals(View.GONE, belowTheFold.getVisibility());
        // The listener is called directly, so no ad network is reached; before this call the
        // below-the-fold ad stays gone.
        page.dfpAdListener.onAdLoaded();
        assertEquals(View.VISIBLE, belowTheFold.getVisibility());
    }

    @Test
    public void theInterstitialWaitsItsPeriodAfterTheLastShow() {
        // Built but not set up: the activity only serves as a Context for the preferences.
        Activity activity = Robolectric.buildActivity(SplashActivity.class).get();
        // With no show saved, a 6-hour period allows the interstitial; right after saveMmediaTime,
        // even a 1-hour period does not.
        assertTrue(Preferences.canShowMmediaAd(activity, 6));
        Preferences.saveMmediaTime(activity);
        assertFalse(Preferences.canShowMmediaAd(activity, 1));
    }

    @Test
    public void theSyreDorAdapterBridgesItsAdToTheMediationListener() throws Exception {
        final List<String> calls = new ArrayList<String>();
        MediationInterstitialListener listener = new MediationInterstitialListener() {
            public void onReceivedAd(MediationInterstitialAdapter<?, ?> adapter) {
                calls.add("received");
            }

            public void onFailedToReceiveAd(MediationInterstitialAdapter<?, ?> adapter, AdRequest.ErrorCode error) {
                calls.add("failed " + error.name());
            }

            public void onPresentScreen(MediationInterstitialAdapter<?, ?> adapter) {
                calls.add("present");
            }

            public void onDismissScreen(MediationInterstitialAdapter<?, ?> adapter) {
                calls.add("dismiss");
            }

            public void onLeaveApplication(MediationInterstitialAdapter<?, ?> adapter) {
            }
        };
        Activity activity = Robolectric.buildActivity(SplashActivity.class).get();
        SyreDorAdapter adapter = new SyreDorAdapter();
        SyreDorServerParameters parameters = new SyreDorServerParameters();
        // First request with a publisherId, then one with an empty parameter map; the listener
        // records each event as a string.
        parameters.load(Collections.singletonMap("publisherId", "4242"));
        adapter.requestInterstitialAd(listener, activity, parameters, null, null);
        adapter.showInterstitial();
        parameters.load(Collections.<String, String>emptyMap());
        adapter.requestInterstitialAd(listener, activity, parameters, null, null);
        adapter.destroy();
        adapter.adDismissed(null);
        // The list holds every listener call in order, so an extra, missing or reordered call
        // fails the assertion.
        assertEquals("[received, present, dismiss, failed NO_FILL]", calls.toString());
    }

    @Test
    public void impressionsGoToMetricsAndAnalyticsAndAVisitIsTrackedOnceAnHour() {
        open(ReadingActivity.class);
        open(CompatibiltyActivity.class);
        // Two screens opened back to back send a single trackVisit, because a visit counts at most
        // once an hour.
        assertEquals(1, requests("trackVisit").size());
        List<String> impressions = requests("metrics");
        assertTrue(impressions.get(0).contains("name=impression-android") && impressions.get(0).contains("value=leo"));
        // The first impression is the reading screen's, for leo; the second is the compatibility
        // screen's.
        assertTrue(impressions.get(1).contains("value=compatibility-leo"));
        List<String> views = GoogleAnalytics.getInstance(app).getTracker(Registry.getConfig().getGACode()).getViews();
        // The last view sent to the tracker for the configured GA code is the compatibility
        // screen's.
        assertEquals("/compatibility", views.get(views.size() - 1));
    }

    @Test
    public void theDeviceIdIsMadeOnceKeptAndSentWithEverySync() {
        BaseActivity activity = (BaseActivity) open(ReadingActivity.class);
        String udid = OpenUDID_manager.getOpenUDID();
        // 32 lowercase hexadecimal characters.
        assertTrue(udid.matches("[0-9a-f]{32}"));
        activity.reloadHoroscope();
        host.settle();
        OpenUDID_manager.sync(activity);
        // A later sync keeps the stored id instead of making a new one.
        assertEquals(udid, OpenUDID_manager.getOpenUDID());
        for (String fetch : requests("async-horoscopes")) {
            assertTrue(fetch.contains("udid=" + udid));
        }
        // Two fetches, one from opening the screen and one from reloadHoroscope, and the loop
        // above has checked that each carries the same udid.
        assertEquals(2, requests("async-horoscopes").size());
    }
}
