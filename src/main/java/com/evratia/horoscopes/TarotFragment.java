/*
 * Shows a tarot card's title and text in the view_tarot layout. newInstance sets the card, along
 * with the activity's stuff and user, directly on the fragment. The card is therefore also written
 * to the saved state and read back in onCreate when the fragment is rebuilt, and onResume fills
 * the two text views from it.
 */
package com.evratia.horoscopes;

import android.os.Bundle;
import android.widget.TextView;

import com.evratia.horoscopes.entities.Tarot;

/**
 * The tarot fragment.
 */
public final class TarotFragment extends BaseFragment {
    protected Tarot tarot;

    public static TarotFragment newInstance (BaseActivity activity, Tarot tarot) {
        TarotFragment fragment = new TarotFragment();
        fragment.stuff = activity.stuff;
        fragment.user = activity.user;
        fragment.tarot = tarot;

        return fragment;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        if (savedInstanceState != null) {
            tarot = (Tarot) savedInstanceState.getSerializable( "tarot" );
        }
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState( outState );
        outState.putSerializable( "tarot", tarot );
    }

    @Override
    public int getBaseLayoutId () {
        return R.layout.view_tarot;
    }

    @Override
    public void onResume () {
        super.onResume();

        ((TextView) layout.findViewById( R.id.tarotTitle )).setText( tarot.title );
        ((TextView) layout.findViewById( R.id.tarotText )).setText( tarot.text );
    }
}
