/*
 * Fragment that loads stuff.ask_url into a JavaScript-enabled WebView; newInstance copies user and
 * stuff from the hosting activity because onResume reads stuff.
 */
package com.evratia.horoscopes;

import android.annotation.SuppressLint;
import android.webkit.WebView;

public final class AskFragment extends BaseFragment {

	public static AskFragment newInstance(final BaseActivity activity) {
		AskFragment fr = new AskFragment();
		fr.user = activity.user;
		fr.stuff = activity.stuff;
		return fr;
	}

	@Override
	public int getBaseLayoutId() {
		return R.layout.view_ask;
	}
	
	@Override 
	@SuppressLint("SetJavaScriptEnabled")
	public void onResume() {
		super.onResume();
		WebView webView = (WebView) layout.findViewById(R.id.askWebView);
		webView.getSettings().setJavaScriptEnabled(true);
		// This runs on every resume, so the page is loaded again each time the fragment returns to
		// the foreground.
		webView.loadUrl(stuff.ask_url);
	}
	
	
}
