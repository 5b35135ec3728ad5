/*
 * Checks what the content screens draw for the signed-in user: the reading pager and its day tabs,
 * recreation from saved state, a sign taken from a launch route, compatibility ratings and
 * friends, lucky number images, the tarot card and the Ask page with its banner. The static
 * helpers page, text and imageOf read the current pager fragment, a TextView's text and an
 * ImageView's source resource. The other test classes reuse them.
 */
package com.evratia.horoscopes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evratia.horoscopes.entities.Numbers;
import com.evratia.horoscopes.entities.Reading;
import com.evratia.horoscopes.entities.Tarot;

import org.junit.Test;

public class ScreensTest extends HostedTest {
    /**
     * FragmentStatePagerAdapter.instantiateItem returns the fragment it already holds for the
     * current position, so callers inspect the page on screen rather than a new one.
     */
    static BaseFragment page(BaseActivity activity) {
        return (BaseFragment) ((FragmentStatePagerAdapter) activity.mPager.getAdapter())
                .instantiateItem(activity.mPager, activity.mPager.getCurrentItem());
    }

    /**
     * Throws ClassCastException if id names a view that is not a TextView.
     */
    static String text(BaseFragment page, int id) {
        return ((TextView) page.layout.findViewById(id)).getText().toString();
    }

    /**
     * Reads the drawable resource id Robolectric recorded when the image was set from a resource.
     */
    static int imageOf(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void readingsShowTwelveSignsFromTheUsersAndTabsSwitchTheDay() {
        ReadingActivity activity = (ReadingActivity) open(ReadingActivity.class);
        assertEquals(12, activity.mPager.getAdapter().getCount());
        // The pager opens on the user's sign, Leo, among twelve pages.
        assertEquals(Reading.findIndexByName(activity.reading, "leo"), activity.mPager.getCurrentItem());
        ReadingFragment page = (ReadingFragment) page(activity);
        assertEquals("Leo", text(page, R.id.readingSignName));
        assertEquals(page.today.text, text(page, R.id.readingSignText));
        assertEquals(page.today.getSignImgId(activity), imageOf(page.layout.findViewById(R.id.readingSignIco)));
        Button yesterday = (Button) page.layout.findViewById(R.id.readingYestardayTab);
        Button today = (Button) page.layout.findViewById(R.id.readingTodayTab);
        // The selected tab's text is opaque white; after a click the chosen tab turns white and
        // the previous one takes the other colour.
        assertEquals(0xFFFFFFFF, today.getCurrentTextColor());
        yesterday.performClick();
        assertEquals(page.yesterday.text, text(page, R.id.readingSignText));
        // Yesterday and today must differ, or the text check above would pass without the tab
        // switching anything.
        assertNotEquals(page.today.text, page.yesterday.text);
        assertEquals(0xFFFFFFFF, yesterday.getCurrentTextColor());
        assertEquals(0xFF355995, today.getCurrentTextColor());
        page.layout.findViewById(R.id.readingTomorrowTab).performClick();
        assertEquals(page.tomorrow.text, text(page, R.id.readingSignText));
    }

    @Test
    public void screensRecreatedFromTheirSavedStateShowTheirPagesAgain() {
        Class<?>[] screens = {CompatibiltyActivity.class, NumbersActivity.class, TarotActivity.class,
                AskActivity.class, ReadingActivity.class};
        for (Class<?> screen : screens) {
            open(screen.asSubclass(Activity.class));
            host.stack.get(host.stack.size() - 1).recreate();
            // After recreate, settling must bring back the same screen rather than one it
            // redirects to.
            assertEquals(screen, host.settle().getClass());
        }
        // ReadingActivity is last in the array, so the current screen here is a reading page
        // showing Leo and one resolution row.
        BaseFragment page = page((BaseActivity) host.current());
        assertEquals("Leo", text(page, R.id.readingSignName));
        assertEquals(1, ((LinearLayout) page.layout.findViewById(R.id.widgetResolutions)).getChildCount());
    }

    @Test
    public void theRoutesSignComesFirst() {
        // A route naming virgo puts that sign first even though the user's own sign is Leo.
        ReadingActivity activity = (ReadingActivity) launch("/web/mobile/virgo");
        assertEquals("Virgo", text(page(activity), R.id.readingSignName));
    }

    @Test
    public void compatibilityShowsMostAndLeastSignsWithStarsAndFriends() {
        CompatibiltyActivity activity = (CompatibiltyActivity) open(CompatibiltyActivity.class);
        BaseFragment page = page(activity);
        LinearLayout most = (LinearLayout) page.layout.findViewById(R.id.widgetCompatibilityMost);
        LinearLayout least = (LinearLayout) page.layout.findViewById(R.id.widgetCompatibilityLeast);
        assertEquals("Leo is MOST compatible with Sagittarius",
                ((TextView) most.findViewById(R.id.compatibilityTitle)).getText().toString());
        assertEquals("Leo is LEAST compatible with Scorpio",
                ((TextView) least.findViewById(R.id.compatibilityTitle)).getText().toString());
        // A delta of 0 demands exact ratings, which holds because half-star values like 4.5 are
        // exact in float.
        assertEquals(4.5f, ((RatingBar) most.findViewById(R.id.compatibilityFriendshipStars)).getRating(), 0);
        assertEquals(5f, ((RatingBar) most.findViewById(R.id.compatibilityLoveStars)).getRating(), 0);
        assertEquals(2f, ((RatingBar) least.findViewById(R.id.compatibilityBusinessStars)).getRating(), 0);
        assertEquals(app.getResources().getIdentifier("signs_sagittarius", "drawable", app.getPackageName()),
                imageOf(most.findViewById(R.id.compatibilitySign)));
        View friends = page.layout.findViewById(R.id.widgetFacepileMost).findViewById(R.id.facepileFriends);
        // One friend appears in the facepile under the most compatible sign.
        assertEquals(1, ((LinearLayout) friends).getChildCount());
    }

    @Test
    public void luckyNumbersShowThreeNumberImages() {
        NumbersActivity activity = (NumbersActivity) open(NumbersActivity.class);
        Numbers numbers = (Numbers) activity.item.get("nums");
        BaseFragment page = page(activity);
        int[] ids = {R.id.num1, R.id.num2, R.id.num3};
        int[] values = {numbers.num1, numbers.num2, numbers.num3};
        for (int i = 0; i < 3; i++) {
            // The non-zero check matters: two missing images would both give 0 and still pass the
            // equality.
            assertTrue(Numbers.getImageResourceId(activity, values[i]) != 0);
            assertEquals(Numbers.getImageResourceId(activity, values[i]), imageOf(page.layout.findViewById(ids[i])));
        }
    }

    @Test
    public void tarotShowsTheCardOfTheDay() {
        TarotActivity activity = (TarotActivity) open(TarotActivity.class);
        Tarot tarot = (Tarot) activity.item.get("tarot");
        // A non-empty title keeps the equality below from passing on two empty strings.
        assertFalse(tarot.title.isEmpty());
        assertEquals(tarot.title, text(page(activity), R.id.tarotTitle));
        assertEquals(tarot.text, text(page(activity), R.id.tarotText));
    }

    @Test
    public void askLoadsTheAskPageWithJavaScriptAndShowsTheBottomBannerThereOnly() {
        AskActivity activity = (AskActivity) open(AskActivity.class);
        WebView web = (WebView) page(activity).layout.findViewById(R.id.askWebView);
        // The Ask page needs JavaScript and must load the ask_url the activity holds.
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(activity.stuff.ask_url, shadowOf(web).getLastLoadedUrl());
        assertEquals(1, ((LinearLayout) activity.findViewById(R.id.bottomAd)).getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomAd).getVisibility());
        // The banner appears only on Ask; the reading screen opened next hides it with GONE.
        BaseActivity reading = (BaseActivity) open(ReadingActivity.class);
        assertEquals(View.GONE, reading.findViewById(R.id.bottomAd).getVisibility());
    }
}
