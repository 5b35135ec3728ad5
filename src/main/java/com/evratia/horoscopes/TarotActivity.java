package com.evratia.horoscopes;

import android.view.View;

import com.evratia.horoscopes.entities.Tarot;
import com.evratia.horoscopes.exceptions.ForceUpgradeException;

import java.util.HashMap;

/**
 * The tarot activity: the card of the day.
 */
public class TarotActivity extends BaseActivity {
    @Override
    protected void onResume () {
        super.onResume();
        // The tarot screen has a single page, so the page indicator is hidden.
        mIndicator.setVisibility( View.GONE );
    }

    @Override
    public void onValidDataReceived (HashMap<String, HashMap<String, Object>> payload) throws ForceUpgradeException {
        // The super call runs first; when it throws ForceUpgradeException, no adapter or page is
        // built.
        super.onValidDataReceived(payload);

        Tarot tarot = (Tarot) item.get( "tarot" );
        // A new adapter on each valid payload, so a reload replaces the page with the new card.
        mAdapter = new TarotFragmentAdapter( getSupportFragmentManager(), this, tarot );
        mPager.setAdapter( mAdapter );
        mPager.setVisibility( View.VISIBLE );

        doPostPageChangeActions( "tarot", null, this, "/tarot" );
    }
}
