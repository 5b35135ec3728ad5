/*
 * Exercises the comment threads (resolutions), the friends facepile, Facebook feed dialogs, Graph
 * publishing on page changes and pull-to-refresh. Resolutions traffic goes to the host's API
 * server and is counted with requests, where opening a reading already accounts for one
 * resolutions request. Graph posts go to a GraphServer whose posts list fills on another thread,
 * so waitFor polls it while idling the main looper.
 */
package com.evratia.horoscopes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evratia.horoscopes.config.ConfigRuntime;
import com.evratia.horoscopes.services.HoroscopeService;
import com.facebook.LoginActivity;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SocialTest extends HostedTest {
    /**
     * Polls up to 100 times, 50 ms apart (about five seconds), idling the main looper each round;
     * on timeout it returns without failing and leaves the verdict to the caller's assertion.
     */
    private static void waitFor(List<?> list, int size) throws InterruptedException {
        for (int i = 0; i < 100 && list.size() < size; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static LinearLayout comments(BaseFragment page) {
        return (LinearLayout) page.layout.findViewById(R.id.resolutionCommentsBox);
    }

    @Test
    public void aTypedCommentIsPostedToThePagesThreadAndEveryResumedPageRedraws() throws Exception {
        ReadingActivity activity = (ReadingActivity) open(ReadingActivity.class);
        BaseFragment leo = ScreensTest.page(activity);
        // Moving to the next page, Virgo after Leo, gives a second resumed page that must redraw
        // too.
        activity.mPager.setCurrentItem(activity.mPager.getCurrentItem() + 1);
        host.settle();
        BaseFragment virgo = ScreensTest.page(activity);
        ((EditText) leo.layout.findViewById(R.id.resolutionEdit)).setText("A good day for it");
        leo.layout.findViewById(R.id.resolutionButton).performClick();
        host.settle();
        // The opening load is one resolutions request, so exactly one post must follow it.
        assertEquals(1, requests("resolutions").size() - 1);
        String post = requests("resolutions").get(1);
        assertTrue(post, post.contains("do=postResolution") && post.contains("thread=leo")
                && post.contains("resolution=A good day for it"));
        View row = comments(leo).getChildAt(0);
        assertEquals("Alice", ((TextView) row.findViewById(R.id.resolutionItemName)).getText().toString());
        assertEquals("A good day for it", ((TextView) row.findViewById(R.id.resolutionItemComment)).getText().toString());
        virgo.layout.findViewById(R.id.resolutionQuickCommentsLeftButton).performClick();
        host.settle();
        // After a quick comment on Virgo's page, each page still shows exactly one row, so
        // redrawing neither mixes nor duplicates threads.
        assertEquals(1, comments(virgo).getChildCount());
        assertEquals(1, comments(leo).getChildCount());
    }

    @Test
    public void withoutPublishActionsACommentAsksForItAndPostsNothing() {
        // Without publish_actions, the quick comment starts the Facebook LoginActivity to ask for
        // it, and the only resolutions request is the opening load.
        host.permissions.remove("publish_actions");
        ReadingActivity activity = (ReadingActivity) open(ReadingActivity.class);
        BaseFragment leo = ScreensTest.page(activity);
        leo.layout.findViewById(R.id.resolutionQuickCommentsRightButton).performClick();
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(1, requests("resolutions").size());
    }

    @Test
    public void theSignsFriendsShowAndATapOpensTheFeedDialogToThatFriend() {
        ReadingActivity activity = (ReadingActivity) open(ReadingActivity.class);
        LinearLayout friends = (LinearLayout) ScreensTest.page(activity).layout.findViewById(R.id.facepileFriends);
        assertEquals(1, friends.getChildCount());
        // The child's second view is the friend's name; tapping the child opens a feed dialog
        // addressed to that friend's id with the sign as caption.
        ViewGroup emma = (ViewGroup) friends.getChildAt(0);
        assertEquals("Emma", ((TextView) emma.getChildAt(1)).getText().toString());
        emma.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView web = findWebView(dialog.getWindow().getDecorView());
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.contains("dialog/feed") && url.contains("to=100005") && url.contains("caption=Leo"));
    }

    @Test
    public void aFeedMissingAKeyOpensTheDialogWithNoFields() {
        ReadingActivity activity = (ReadingActivity) open(ReadingActivity.class);
        // The JSON lacks a key the feed needs, so the dialog opens with none of its fields, not
        // even the caption and recipient that were given.
        ScreensTest.page(activity).feed("{\"caption\":\"Leo\",\"name\":\"Leo\"}", "100005");
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf(findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView())).getLastLoadedUrl();
        assertTrue(url, url.contains("dialog/feed") && !url.contains("caption=") && !url.contains("to="));
    }

    @Test
    public void whileAResolutionsRequestIsInFlightAnotherIsDropped() {
        ReadingActivity activity = (ReadingActivity) open(ReadingActivity.class);
        BaseFragment page = ScreensTest.page(activity);
        // With resolutions reset, the first setResolutions takes the lock and the second, made
        // before settling, is dropped: the count is the opening load plus one.
        activity.resetResolutions();
        page.setResolutions();
        page.setResolutions();
        host.settle();
        assertEquals(2, requests("resolutions").size());
        assertFalse(activity.getResolutionsLock());
    }

    @Test
    public void aFailedResolutionsRequestUnlocksAndHidesTheSpinner() {
        ReadingActivity activity = (ReadingActivity) open(ReadingActivity.class);
        // Requests under missing/ fail, so the spinner shown on tap must close and the lock be
        // freed.
        System.setProperty(ConfigRuntime.API_URL_PROPERTY, host.server.getURL() + "missing/");
        ScreensTest.page(activity).layout.findViewById(R.id.resolutionQuickCommentsLeftButton).performClick();
        Dialog sending = ShadowDialog.getLatestDialog();
        assertTrue(sending.isShowing());
        host.settle();
        assertFalse(activity.getResolutionsLock());
        assertFalse(sending.isShowing());
    }

    /**
     * Depth-first search returning the first WebView in child order, or null; the instanceof test
     * in the loop stops at leaf views before any cast.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aPageChangePublishesThePagesActionsOnlyWithPublishActions() throws Exception {
        // Created before the screen opens, so the SDK's domain already points here when the first
        // page change publishes.
        GraphServer graph = new GraphServer();
        try {
            open(ReadingActivity.class);
            waitFor(graph.posts, 1);
            assertEquals(1, graph.posts.size());
            assertTrue(graph.posts.get(0), graph.posts.get(0).contains("/me/evratia_horoscopes:read"));
            // GraphServer URL-decodes bodies, so the horoscope link appears with plain slashes.
            assertTrue(graph.posts.get(0).contains("access_token=local-token&horoscope=" + SITE + "/leo&"));
            host.permissions.remove("publish_actions");
            open(CompatibiltyActivity.class);
            // The pause, plus a wait for a second post that must never come, gives a wrong publish
            // time to arrive before the count is checked.
            Thread.sleep(500);
            waitFor(graph.posts, 2);
            assertEquals(1, graph.posts.size());
        } finally {
            // Runs even when an assertion fails, so later tests get the SDK's normal domain back.
            graph.stop();
        }
    }

    @Test
    public void pullingThePageDownReloadsWithForceRecache() {
        ReadingActivity activity = (ReadingActivity) open(ReadingActivity.class);
        View pull = ScreensTest.page(activity).layout.findViewById(R.id.pull_to_refresh_scrollview);
        long time = SystemClock.uptimeMillis();
        // A drag from y 10 to 640 in 40-pixel steps, with event times rising by the same amounts,
        // is expected to trigger the refresh.
        pull.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 40; y <= 640; y += 40) {
            pull.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(time, time + 700, MotionEvent.ACTION_UP, 100, 640, 0));
        // Two seconds of main-looper time let the refresh callbacks run before the started service
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(HoroscopeService.class.getName(), sync.getComponent().getClassName());
        assertTrue(sync.getBooleanExtra("FORCE_RECACHE", false));
        // Exactly one sync starts, and it is forced.
        assertFalse(shadowOf(app).getNextStartedService() != null);
    }
}
