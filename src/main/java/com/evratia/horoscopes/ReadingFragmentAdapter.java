package com.evratia.horoscopes;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.evratia.horoscopes.entities.Reading;

import java.util.HashMap;

class ReadingFragmentAdapter extends FragmentStatePagerAdapter {
    private HashMap<String, Reading[]> readingsMap;
    private BaseActivity activity;

    /**
     * Constructor
     *
     * @param fm        the fm
     * @param activity  the activity
     * @param readingsMap the readingsMap horoscopes
     */
    public ReadingFragmentAdapter (FragmentManager fm, BaseActivity activity, HashMap<String, Reading[]> readingsMap) {
        super( fm );
        this.activity = activity;
        this.readingsMap = readingsMap;
    }

    /**
     * Gets item.
     *
     * @param position the position
     * @return the item
     */
    @Override
    public Fragment getItem (int position) {
        // The three arrays are indexed by the same position, so they must share order and length.
        Reading[]
                today = readingsMap.get( "today" ),
                yesterday = readingsMap.get( "yesterday" ),
                tomorrow = readingsMap.get( "tomorrow" );

        return ReadingFragment.newInstance(
                activity,
                yesterday[position],
                today[position],
                tomorrow[position]
        );
    }

    /**
     * Gets count.
     *
     * @return the count
     */
    @Override
    public int getCount () {
        // Page count follows today's array; shorter yesterday or tomorrow arrays throw in getItem.
        return readingsMap.get( "today" ).length;
    }
}
