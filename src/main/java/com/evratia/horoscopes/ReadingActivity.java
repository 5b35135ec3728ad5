package com.evratia.horoscopes;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.evratia.horoscopes.entities.Reading;
import com.evratia.horoscopes.exceptions.ForceUpgradeException;
import com.evratia.horoscopes.utils.StringUtils;

import java.util.HashMap;

/**
 * The Horoscope activity.
 */
public class ReadingActivity extends BaseActivity {
    /**
     * On resume.
     */
    @Override
    protected void onResume () {
        super.onResume();
        mIndicator.setVisibility( View.VISIBLE );
    }

    /**
     * Request periods array.
     *
     * @return the periods array
     */
    @Override
    public String[] getDayTags () {
        return new String[]{"yesterday", "today", "tomorrow"};
    }

    /**
     * On valid data received.
     *
     * @param payload the payload
     * @throws com.evratia.horoscopes.exceptions.ForceUpgradeException
     *          the force upgrade exception
     */
    @Override
    public void onValidDataReceived (HashMap<String, HashMap<String, Object>> payload) throws ForceUpgradeException {

        super.onValidDataReceived(payload);

        HashMap<String, Reading[]> readingsMap = new HashMap<>();
        for (String period : getDayTags()) {
            // Each day tag must be in the payload with a Reading[] under "signs"; a missing tag
            // throws a NullPointerException here.
            readingsMap.put( period, (Reading[]) payload.get( period ).get( "signs" ) );
        }

        // Worked out before the adapter is set; -1 means neither the route nor the user's sign
        // matched a reading.
        int idx = getPageIdx();

        mAdapter = new ReadingFragmentAdapter( getSupportFragmentManager(), this, readingsMap );
        // A ViewPager is a special View object that is used to flip through (and display) the different fragments
        mPager.setAdapter( mAdapter );
        mIndicator.setViewPager( mPager );
        mIndicator.setSnap( true );
        mPager.setVisibility( View.VISIBLE );
        mIndicator.setOnPageChangeListener( new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected (int position) {
                doPostPageChangeActions( position );
            }

            @Override
            public void onPageScrollStateChanged (int state) {
            }
        } );
        // Skipped for -1, so the pager stays on its first page.
        if (idx >= 0) mPager.setCurrentItem( idx );
        // setCurrentItem(0) on a pager already at 0 fires no onPageSelected, and -1 sets no page,
        // so analytics for the first page are sent by hand.
        if (idx <= 0) doPostPageChangeActions( 0 );
    }

    /**
     * idx must be a valid index into reading, which is assumed to line up with the adapter's
     * pages.
     */
    private void doPostPageChangeActions (int idx) {
        BaseActivity.doPostPageChangeActions(
                reading[idx].name, reading[idx].getFBActions(),
                this, "/today"
        );
    }

    /**
     * Takes the first route segment that names a sign, and otherwise falls back to the user's
     * stored sign.
     */
    private int getPageIdx () {
        int i = -1;
        for (String part : StringUtils.getRoute( this ).split( "\\/" )) {
            i = Reading.findIndexByName( reading, part );
            if (i != -1) {
                break;
            }
        }
        if (i == -1) {
            i = Reading.findIndexByName( reading, user.sign );
        }

        return i;
    }
}
