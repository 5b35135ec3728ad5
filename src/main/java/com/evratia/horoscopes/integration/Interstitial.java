/*
 * Creates and loads an AdMob interstitial, then shows it under throttling rules. The page counter
 * and the playing flag are static, so all instances share them; the listener keeps the flag set
 * while the ad is open.
 */
package com.evratia.horoscopes.integration;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.evratia.horoscopes.BaseActivity;
import com.evratia.horoscopes.entities.Stuff;
import com.evratia.horoscopes.utils.Preferences;
import com.evratia.horoscopes.utils.Registry;

public class Interstitial {
	private InterstitialAd ad;
	private static int pagesCounter = 0;
	private static boolean isPlaying = false;
	
	public boolean isDisplayed() {
		return isPlaying;
	}

	public AdListener adListener = new AdListener() {
		@Override
		public void onAdOpened() {
			isPlaying = true;
		}

		@Override
		public void onAdClosed() {
			isPlaying = false;

		}
	};

	public Interstitial(Activity activity) {
		if (ad == null) {
			ad = new InterstitialAd(activity);
			ad.setAdUnitId(Registry.getConfig().getAdMobInterstitialCode());
			ad.setAdListener(adListener);
		}
		AdLoad();
	}

	public void resetPagesCounter() {
		pagesCounter = 0;
	}

	public void AdLoad() {
		if (!ad.isLoaded()) {
			ad.loadAd(new AdRequest.Builder().build());
		}
	}

	public void show(BaseActivity activity) {
		Stuff stuff = activity.stuff;
		if (stuff != null && stuff.mmedia_on.equals("ON")) {
			// The first call after a reset only counts the page, so an ad can appear from the
			// second call on.
			if (pagesCounter > 0) {
				// The period is clamped to 1..24 before the time check, so "0" gives 1, "6" stays
				// 6 and "48" gives 24.
				int mmediaPeriod = Math.min(24, Math.max(1, Integer.parseInt(stuff.mmedia_period)));
				if (Preferences.canShowMmediaAd(activity, mmediaPeriod)) {
					if (ad.isLoaded()) {
						Preferences.saveMmediaTime(activity);
						ad.show();
					}
				}
			}
			pagesCounter++;
		}
	}
}
