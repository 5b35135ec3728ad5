package com.evratia.horoscopes.fb;

import android.app.Activity;

import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.evratia.horoscopes.utils.Registry;

/**
 * The Facebook SDK's lifecycle helper for the app's screens, with the active session built from
 * the configured app id.
 */
public class AppFBUiLifecycleHelper extends UiLifecycleHelper {
	public AppFBUiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		super(activity, callback);
		// The returned session is not used; the call is made for the active session it sets up.
		Registry.getFBSession(activity);
	}
}
