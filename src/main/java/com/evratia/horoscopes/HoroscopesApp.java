/*
 * Application subclass whose onCreate only calls the framework's.
 */
package com.evratia.horoscopes;

import android.app.Application;

public class HoroscopesApp extends Application {
	// Implementations
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
