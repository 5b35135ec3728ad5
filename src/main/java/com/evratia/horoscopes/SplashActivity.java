package com.evratia.horoscopes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.evratia.horoscopes.utils.Preferences;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The Splash activity.
 */
public class SplashActivity extends Activity {

    /**
     * The Splash delay.
     */
    private long splashDelay = 1000;

    /**
     * On create.
     *
     * @param savedInstanceState the saved instance state
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        requestWindowFeature( Window.FEATURE_NO_TITLE ); // Removes title bar

        setContentView( R.layout.view_splash );

        // Kept final for the task, which runs on the Timer thread and not the UI thread.
        final Activity activity = this;
        final Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run () {
                // Its only task has run, so the timer's thread ends.
                timer.cancel();
                activity.finish();
                Intent mainIntent = new Intent( activity, AuthorizationActivity.class );
                mainIntent.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
                // Passes any deep-link data on to the authorization screen.
                mainIntent.setData( getIntent().getData() );
                SplashActivity.this.startActivity( mainIntent );
            }
        };
        // Starts the next screen after splashDelay ms (1000, one second); it still fires if the
        // user leaves the splash before then.
        timer.schedule( task, splashDelay );

        Preferences.activateFirstVisitDate( this );
    }



}
