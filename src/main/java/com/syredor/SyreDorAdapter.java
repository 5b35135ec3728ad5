/*
 * Lets the ad-mediation layer request and show SyreDor interstitials. requestInterstitialAd builds
 * and fetches an Ad with this adapter as its delegate. The Ad's fetch, failure and dismissal
 * callbacks are then relayed to the listener stored at request time. showInterstitial reports
 * presentation to the listener before showing the Ad, and destroy drops the listener so that later
 * Ad callbacks are ignored.
 */
package com.syredor;

import android.app.Activity;

import com.syredor.androidsdk.Ad;
import com.syredor.androidsdk.AdDelegate;
import com.google.ads.AdRequest;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.MediationInterstitialAdapter;
import com.google.ads.mediation.MediationInterstitialListener;

/**
 * Bridges SyreDor Ad callbacks to the mediation interstitial listener; quartile, click and
 * completion events are ignored.
 */
public class SyreDorAdapter implements AdDelegate, MediationInterstitialAdapter<SyreDorNetworkExtras,SyreDorServerParameters>{

	private MediationInterstitialListener interstitialListener; 
	private Activity activity;
	private Ad ad;
	@Override
	public void requestInterstitialAd(
			MediationInterstitialListener listener, Activity activity,
			SyreDorServerParameters serverParameters,
			MediationAdRequest mediationAdRequest,
			SyreDorNetworkExtras networkExtras) {
		System.out.println("requestInterstitialAd");
		interstitialListener = listener;
		this.activity=activity;
		
		ad=new Ad();
		ad.setDelegate(this);
		
		// The placement id falls back to this literal when the server parameters carry no
		// publisherId. Either way, Integer.valueOf throws NumberFormatException on a non-numeric
		// value.
		String siteId="0000000";
		if(serverParameters.getMap().containsKey("publisherId"))
			siteId=serverParameters.getMap().get("publisherId");
		if(serverParameters.getMap().containsKey("host")){
			ad.setHost(serverParameters.getMap().get("host"));
		}
		// Without network extras, back-button suppression stays at the Ad's default.
		if (networkExtras!=null) ad.setSupressesBackDuringLoad(networkExtras.supressesBackDuringLoad());
		ad.setSitePlacementId(Integer.valueOf(siteId));
		ad.fetch();

	}

	@Override
	public Class<SyreDorNetworkExtras> getAdditionalParametersType() {
		return		SyreDorNetworkExtras.class;
	}

	@Override
	public Class<SyreDorServerParameters> getServerParametersType() {
		return	SyreDorServerParameters.class;
	}

	@Override
	public void showInterstitial() {
		// The listener is told about presentation before the Ad is shown.
		interstitialListener.onPresentScreen(this);
		ad.show();
		
	}

	@Override
	public void destroy() {
		interstitialListener=null;
		
	}

	@Override
	public void adFetched(Ad ad) {
		if(interstitialListener!=null) interstitialListener.onReceivedAd(this);
		
	}

	@Override
	public void adFetchFailed(Ad ad) {
		// Every fetch failure is reported as NO_FILL, whatever its cause.
		if(interstitialListener!=null) interstitialListener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
	}

	@Override
	public Activity getAdActivity() {
		// Returns the activity from the last request, or null before any request.
		return activity;
	}

	@Override
	public void adDidImpression() {
		
	}

	@Override
	public void adDidFirstQuartile() {
		
	}

	@Override
	public void adDidMidpoint() {
		
	}

	@Override
	public void adDidThirdQuartile() {
		
	}

	@Override
	public void adDidClick() {
		
	}

	@Override
	public void adDismissed(Ad ad) {
		if(interstitialListener!=null) interstitialListener.onDismissScreen(this);
		
	}

	@Override
	public void adDidCompletion() {
		
	}

}
