package com.evratia.horoscopes;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.evratia.horoscopes.entities.Numbers;

/**
 * Always a one-page pager whose single page shows all three lucky numbers.
 */
class NumbersFragmentAdapter extends FragmentStatePagerAdapter {
    private Numbers numbers;
    private BaseActivity activity;

    /**
     * Constructor
     *
     * @param fm        the fm
     * @param activity  the activity
     * @param numbers the lucky numbers
     */
    public NumbersFragmentAdapter (FragmentManager fm, BaseActivity activity, Numbers numbers) {
        super( fm );
        this.numbers = numbers;
        this.activity = activity;
    }

    /**
     * Gets item.
     *
     * @param position the position
     * @return the item
     */
    @Override
    public Fragment getItem (int position) {
        // Ignores position, since getCount is always 1 and only position 0 is ever asked for.
        return NumbersFragment.newInstance( activity, numbers );
    }

    /**
     * Gets count.
     *
     * @return the count
     */
    @Override
    public int getCount () {
        return 1;
    }
}
