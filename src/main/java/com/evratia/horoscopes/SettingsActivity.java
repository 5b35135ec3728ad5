package com.evratia.horoscopes;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;

import com.facebook.Session;
import com.facebook.SessionState;
import com.evratia.horoscopes.entities.Reading;
import com.evratia.horoscopes.entities.User;
import com.evratia.horoscopes.fb.AppFBUiLifecycleHelper;
import com.evratia.horoscopes.services.HoroscopeService;
import com.evratia.horoscopes.utils.Registry;
import com.evratia.horoscopes.utils.ScheduleNotifications;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A {@link android.preference.PreferenceActivity} that presents a set of application settings. On
 * handset devices, settings are presented as a single list. On tablets, settings are split by
 * category, with category headers shown to the left of the list of settings.
 */
public class SettingsActivity extends PreferenceActivity {
    /**
     * Determines whether to always show the simplified settings UI, where settings are presented in
     * a single list. When false, settings are shown as a master/detail two-pane view on tablets. When
     * true, a single pane is shown on tablets.
     */
    private static final boolean ALWAYS_SIMPLE_PREFS = false;

    /**
     * Static so the static preference helpers and SignSelectorActivity can reach them; setUser or
     * setReading must run before any of them.
     */
    private static User user;
    private static Reading[] reading;
    private AppFBUiLifecycleHelper fbUIHelper;
    private static CheckBoxPreference dwpCheckbox = null;

    private Session.StatusCallback onSessionStateChange = new Session.StatusCallback() {
        @Override
        public void call (Session session, SessionState sessionState, Exception e) {
            // Keeps the checkbox in step with whether the session holds publish permission.
            if (session.isOpened() && (dwpCheckbox != null)) {
                dwpCheckbox.setChecked( session.getPermissions().contains( "publish_actions" ) );
            }
        }
    };

    protected void onCreate (Bundle savedInstanceState) {
        // Saved state is dropped on purpose so the preference UI is always rebuilt from the
        // intent; the Facebook helper still gets the real bundle.
        super.onCreate( null );

        fbUIHelper = new AppFBUiLifecycleHelper( SettingsActivity.this, onSessionStateChange );
        fbUIHelper.onCreate( savedInstanceState );

        Intent i = getIntent();
        setUser( (User) i.getSerializableExtra( "user" ) );
        // The extra is sent as an ArrayList, so the list overload is the one picked.
        setReading( (ArrayList) i.getSerializableExtra( "reading" ) );
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data );
        fbUIHelper.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    protected void onResume () {
        super.onResume();
        fbUIHelper.onResume();
    }

    @Override
    protected void onDestroy () {
        super.onDestroy();
        fbUIHelper.onDestroy();
    }

    @Override
    protected void onPause () {
        super.onPause();
        fbUIHelper.onPause();
        // Closes settings as soon as it leaves the foreground, so it is never resumed.
        finish();
    }

    /**
     * On key down boolean.
     *
     * @param keyCode the key code
     * @param event   the event
     * @return the boolean
     */
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back opens the reading screen rather than popping the stack; true marks the key as
            // handled.
            Intent intent = new Intent( this, ReadingActivity.class );
            intent.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
            startActivity( intent );
            result = true;
        } else {
            result = super.onKeyDown( keyCode, event );
        }

        return result;
    }


    /**
     * On save instance state.
     *
     * @param outState the out state
     */
    @Override
    protected void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState( outState );
        fbUIHelper.onSaveInstanceState( outState );
    }

    /**
     * Sets user.
     *
     * @param u the u
     */
    public static void setUser (User u) {
        user = u;
    }

    /**
     * Sets reading.
     *
     * @param readings the readings
     */
    public static void setReading (Reading[] readings) {
        reading = readings;
    }

    /**
     * Sets reading.
     *
     * @param readings the readings
     */
    public static void setReading (ArrayList<Reading> readings) {
        reading = readings.toArray( new Reading[readings.size()] );
    }

    /**
     * Get zodiac signs.
     * @return the sign names
     */
    public static String[] getSignNames () {
        // Throws if reading was never set; the order matches getSignTitles, so entries and values
        // line up.
        String[] result = new String[reading.length];

        for (int i = 0; i < reading.length; i++) {
            result[i] = reading[i].name;
        }

        return result;
    }

    private static String[] getSignTitles () {
        String[] result = new String[reading.length];

        for (int i = 0; i < reading.length; i++) {
            result[i] = reading[i].title;
        }

        return result;
    }

    private static String getUserSignName () {
        // With no user this gives "", which matches no sign, so no list value is chosen.
        String result = "";

        if (user != null) result = user.sign;

        return result;
    }

    private static String getUserSignTitle () {
        return getSignNameToTitle(getUserSignName());
    }

    /**
     * Get title by name string.
     *
     * @param name the name
     * @return the string
     */
    public static String getSignNameToTitle (String name) {
        // Returns "" for an unknown name rather than null.
        String result = "";

        for (Reading r : reading) {
            if (r.name.equals( name )) {
                result = r.title;
                break;
            }
        }

        return result;
    }

    private static String[] getTimeList () {
        Calendar currentTime = Calendar.getInstance();
        currentTime.setTime( new Date() );
        // Snaps to today's midnight so the list starts at "12:00 AM".
        currentTime.set( currentTime.get( Calendar.YEAR ), currentTime.get( Calendar.MONTH ), currentTime.get( Calendar.DAY_OF_MONTH ), 0, 0, 0 );
        // 48 half-hour steps cover one day: "12:00 AM", "12:30 AM" through "11:30 PM".
        String[] result = new String[48];

        // A fixed US locale keeps the stored values the same on every device.
        SimpleDateFormat timeFormat = new SimpleDateFormat( "h:mm a", Locale.US );
        for (int i = 0; i < result.length; i++) {
            result[i] = timeFormat.format( currentTime.getTimeInMillis() );
            currentTime.add( Calendar.MINUTE, 30 );
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostCreate (Bundle savedInstanceState) {
        super.onPostCreate( savedInstanceState );
        setupSimplePreferencesScreen();
    }

    /**
     * Shows the simplified settings UI if the device configuration
     * dictates that a simplified, single-pane UI should be shown.
     */
    @SuppressWarnings("deprecation")
    private void setupSimplePreferencesScreen () {
        // In two-pane mode AppPreferenceFragment builds the same screen instead.
        if (!isSimplePreferences( this )) {
            return;
        }

        // In the simplified UI, fragments are not used at all and we instead
        // use the older PreferenceActivity APIs.

        addPreferencesFromResource( R.xml.settings_page );

        setupSignPref( this, (ListPreference) findPreference( "sign" ) );

        CheckBoxPreference notificationFlag = (CheckBoxPreference) findPreference( "notificationFlag" );
        ListPreference notificationTime = (ListPreference) findPreference( "notificationTime" );

        setupNotificationFlagPref( this, notificationFlag, notificationTime );
        setupNotificationTimePref( this, notificationTime );

        setupAboutPref( this, findPreference( "appVer" ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane () {
        return isXLargeTablet( this ) && !isSimplePreferences( this );
    }

    /**
     * Helper method to determine if the device has an extra-large screen.
     */
    private static boolean isXLargeTablet (Context context) {
        // Screen size buckets are ordered, so >= XLARGE matches xlarge and any larger bucket.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Determines whether the simplified settings UI should be shown. This is
     * true if we cannot create PreferenceFragments (pre Honeycomb), if the device
     * doesn't have an extra-large screen or if the ALWAYS_SIMPLE_PREFS has been set to true.
     */
    private static boolean isSimplePreferences (Context context) {
        return ALWAYS_SIMPLE_PREFS
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                || !isXLargeTablet( context );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders (List<Header> target) {
        if (!isSimplePreferences( this )) {
            loadHeadersFromResource( R.xml.settings_page_headers, target );
        }
    }

    /**
     * This fragment shows the settings page preferences. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AppPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate (Bundle savedInstanceState) {
            super.onCreate( savedInstanceState );
            addPreferencesFromResource( R.xml.settings_page );

            setupSignPref( getActivity(), ((ListPreference) findPreference( "sign" )) );

            CheckBoxPreference notificationFlag = (CheckBoxPreference) findPreference( "notificationFlag" );
            ListPreference notificationTime = (ListPreference) findPreference( "notificationTime" );

            setupNotificationFlagPref( getActivity(), notificationFlag, notificationTime );
            setupNotificationTimePref( getActivity(), notificationTime );

            setupAboutPref( getActivity(), findPreference( "appVer" ) );
        }
    }

    private static ListPreference setupSignPref (final Activity activity, ListPreference listPreference) {
        listPreference.setEntries( getSignTitles() );
        listPreference.setEntryValues( getSignNames() );
        // Entries must be set before the value so the chosen sign maps to a listed value.
        listPreference.setValue( getUserSignName() );
        listPreference.setSummary( getUserSignTitle() );
        listPreference.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange (Preference preference, Object newValue) {
                String sign = (String) newValue;
                ListPreference listPreference = (ListPreference) preference;
                listPreference.setSummary( getSignNameToTitle( sign ) );

                HoroscopeService.updateSign(activity, sign);

                return true;
            }
        } );

        return listPreference;
    }

    private static CheckBoxPreference setupNotificationFlagPref (final Activity activity, CheckBoxPreference checkBoxPreference, final Preference dependentPref) {
        boolean flag = ScheduleNotifications.getSheduledFlag( activity );
        checkBoxPreference.setChecked( flag );
        // The time picker is only enabled while notifications are on.
        dependentPref.setEnabled( flag );
        checkBoxPreference.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange (Preference preference, Object newValue) {
                // Reads the new value through its text, so only "true" turns it on.
                boolean val = newValue.toString().equals("true");
                ScheduleNotifications.setSheduledFlag( activity, val );
                dependentPref.setEnabled(val);
                return true;
            }
        } );

        return checkBoxPreference;
    }

    private static ListPreference setupNotificationTimePref (final Activity activity, ListPreference listPreference) {
        listPreference.setEntries(getTimeList());
        // The shown text and the stored value are the same time string, e.g. "7:30 AM".
        listPreference.setEntryValues(getTimeList());
        listPreference.setValue( ScheduleNotifications.getSheduledTime( activity ) );
        listPreference.setSummary( ScheduleNotifications.getSheduledTime( activity ) );
        listPreference.setOnPreferenceChangeListener( new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange (Preference preference, Object newValue) {
                String val = (String) newValue;
                ScheduleNotifications.setSheduledTime( activity, val );
                ((ListPreference) preference).setSummary( val );
                return true;
            }
        } );
        return listPreference;
    }

    private static Preference setupAboutPref (Activity activity, Preference pref) {
        // Shows the version, then the release sign and the build joined together in brackets.
        pref.setSummary( Registry.getConfig().getAppVer( activity ) + " (" + Registry.getConfig().getAppReleaseSign() + Registry.getConfig().getAppBuild( activity ) + ")" );

        return pref;
    }

}
