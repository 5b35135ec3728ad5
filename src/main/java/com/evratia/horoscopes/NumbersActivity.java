package com.evratia.horoscopes;

import android.view.View;

import com.evratia.horoscopes.entities.Numbers;
import com.evratia.horoscopes.exceptions.ForceUpgradeException;

import java.util.HashMap;

/**
 * The lucky numbers activity.
 */
public class NumbersActivity extends BaseActivity {
    /**
     * On resume.
     */
    @Override
    protected void onResume () {
        super.onResume();
        // The lucky-numbers screen has a single page, so the page indicator is hidden.
        mIndicator.setVisibility( View.GONE );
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

        // Relies on super.onValidDataReceived having filled item with a Numbers object under
        // "nums"; anything else fails this cast.
        Numbers numbers = (Numbers) item.get( "nums" );
        mAdapter = new NumbersFragmentAdapter( getSupportFragmentManager(), this, numbers );

        // A ViewPager is a special View object that is used to flip through (and display) the different fragments
        mPager.setAdapter( mAdapter );
        mPager.setVisibility( View.VISIBLE );

        // Unlike the reading screen, analytics fire once here because no page change will ever
        // occur.
        doPostPageChangeActions( "lucky-number", null, this, "/luckynumbers" );
    }

}
