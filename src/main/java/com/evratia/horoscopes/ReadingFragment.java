/*
 * Shows one sign's horoscope, with tabs that switch between its yesterday, today and tomorrow
 * readings. newInstance sets the three readings and copies stuff and user from the activity. The
 * readings are written to the Bundle and read back when the fragment is recreated. onResume always
 * shows today's reading and sets up the facepile. Tab clicks go through TabClickListener, which
 * picks a reading by button id, redraws through setReading and reports the page change with a
 * tracking tag and path. setReading alone styles the tabs and fills the name, text and icon views.
 */
package com.evratia.horoscopes;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evratia.horoscopes.entities.Reading;

import java.util.HashMap;

/**
 * The type Sign reading fragment.
 */
public final class ReadingFragment extends BaseFragment {

    /**
     * The Yesterday.
     */
    protected Reading yesterday;
    /**
     * The Today.
     */
    protected Reading today;
    /**
     * The Tomorrow.
     */
    protected Reading tomorrow;
    /**
     * The Selected reading.
     */
    protected Reading selectedReading;

    /**
     * Starts from today's reading, its name as the tracking tag and "/today" as the path. Only the
     * yesterday and tomorrow tab ids swap the reading and add a suffix, so any other id, such as
     * the today tab, keeps these defaults.
     */
    private View.OnClickListener TabClickListener = new View.OnClickListener() {
        @Override
        public void onClick (View view) {
            Reading reading = today;
            // The tag always begins with today's name, even for other tabs. If today's name is N,
            // the tomorrow tab sends N-tomorrow with path /tomorrow.
            String trackingTag = reading.name;
            String gaPath = "/today";
            switch (view.getId()) {
                case R.id.readingYestardayTab:
                    reading = yesterday;
                    trackingTag += "-yesterday";
                    gaPath = "/yesterday";
                    break;
                case R.id.readingTomorrowTab:
                    reading = tomorrow;
                    trackingTag += "-tomorrow";
                    gaPath = "/tomorrow";
                    break;
            }
            setReading( reading );
            BaseActivity.doPostPageChangeActions(
                    trackingTag,
                    null,
                    (BaseActivity) getActivity(),
                    gaPath
            );
        }
    };

    /**
     * New instance sign reading fragment.
     *
     * @param activity  the activity
     * @param yesterday the yesterday
     * @param today     the today
     * @param tomorrow  the tomorrow
     * @return the sign reading fragment
     */
    public static ReadingFragment newInstance (BaseActivity activity, Reading yesterday, Reading today, Reading tomorrow) {
        ReadingFragment fragment = new ReadingFragment();
        fragment.yesterday = yesterday;
        fragment.today = today;
        // The today tab is the one selected at first.
        fragment.selectedReading = today;
        fragment.tomorrow = tomorrow;
        fragment.stuff = activity.stuff;
        fragment.user = activity.user;

        return fragment;
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        // On recreation the three readings come back from the Bundle. selectedReading is not
        // saved, but onResume sets it again through setReading.
        if (savedInstanceState != null) {
            yesterday = (Reading) savedInstanceState.getSerializable( "yesterday" );
            today = (Reading) savedInstanceState.getSerializable( "today" );
            tomorrow = (Reading) savedInstanceState.getSerializable( "tomorrow" );
        }
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState( outState );
        outState.putSerializable( "yesterday", yesterday );
        outState.putSerializable( "today", today );
        outState.putSerializable( "tomorrow", tomorrow );
    }

    /**
     * Gets base layout id.
     *
     * @return the base layout id
     */
    @Override
    public int getBaseLayoutId () {
        return R.layout.view_reading;
    }

    @Override
    public String getResolutionsThread() {
        return today.name;
    }

    /**
     * On resume.
     */
    @Override
    public void onResume () {
        super.onResume();

        // Each resume goes back to today's reading, so a tab chosen before a pause is not kept;
        // this also sets selectedReading before setFacepile reads its feed.
        setReading( today );
        setFacepile(
                R.id.widgetFacepile,
                today.getFriends(),
                today.title,
                selectedReading.feed
        );
    }

    private void setReading (Reading reading) {
        selectedReading = reading;

        // Buttons are keyed by their Reading, so each button is styled only when the three
        // readings are distinct keys under Reading's equals and hashCode.
        HashMap<Reading, Button> tabs = new HashMap<>();
        tabs.put( yesterday, ((Button) layout.findViewById( R.id.readingYestardayTab )) );
        tabs.put( today, ((Button) layout.findViewById( R.id.readingTodayTab )) );
        tabs.put( tomorrow, ((Button) layout.findViewById( R.id.readingTomorrowTab )) );

        for (Reading k : tabs.keySet()) {
            Button tab = tabs.get( k );
            // Starts from the unselected style, a white bullet with opaque dark blue text. Only
            // the tab whose reading equals the one shown gets the blue bullet and white text.
            int rid = R.drawable.shape_button_bullet_white;
            int color = 0xFF355995;
            // A null reading keeps the unselected style, but its button still gets the click
            // listener.
            if (k != null) {
                if (k.equals( reading )) {
                    rid = R.drawable.shape_button_bullet_blue;
                    color = Color.WHITE;
                }
            }

            tab.setOnClickListener( TabClickListener );
            tab.setBackgroundResource( rid );
            tab.setTextColor( color );
        }

        ((TextView) layout.findViewById( R.id.readingSignName )).setText( reading.title );
        ((TextView) layout.findViewById( R.id.readingSignText )).setText( reading.text );
        ((ImageView) layout.findViewById( R.id.readingSignIco )).setImageResource( reading.getSignImgId( getActivity() ) );
    }
}
