/*
 * Builds the pager's only page on request, handing AskFragment.newInstance the activity it was
 * constructed with.
 */
package com.evratia.horoscopes;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Always a one-page pager whose single page is the ask web page.
 */
class AskFragmentAdapter extends FragmentStatePagerAdapter {
    private BaseActivity activity;

    public AskFragmentAdapter (FragmentManager fm, BaseActivity activity) {
        super( fm );
        this.activity = activity;
    }

    @Override
    public Fragment getItem (int position) {
        // The position is ignored: with a count of 1, the pager only asks for position 0.
        return AskFragment.newInstance( activity );
    }

    @Override
    public int getCount () {
        return 1;
    }
}
