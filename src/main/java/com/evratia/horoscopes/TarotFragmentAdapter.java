/*
 * Keeps the day's card and the activity, and on each getItem call builds a new TarotFragment from
 * both. The position does not matter: with a count of 1, the pager only asks for position 0.
 */
package com.evratia.horoscopes;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.evratia.horoscopes.entities.Tarot;

/**
 * Always a one-page pager whose single page shows the card of the day.
 */
class TarotFragmentAdapter extends FragmentStatePagerAdapter {
    private Tarot tarot;
    private BaseActivity activity;

    public TarotFragmentAdapter (FragmentManager fm, BaseActivity activity, Tarot tarot) {
        super( fm );
        this.tarot = tarot;
        this.activity = activity;
    }

    @Override
    public Fragment getItem (int position) {
        return TarotFragment.newInstance( activity, tarot );
    }

    @Override
    public int getCount () {
        return 1;
    }
}
