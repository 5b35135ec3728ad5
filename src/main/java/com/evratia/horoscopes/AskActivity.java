/*
 * Shows the ask screen: once valid user-sign data arrives, it puts an AskFragmentAdapter into the
 * pager, makes the pager visible and runs the shared post-page-change actions for the "ask" route.
 */
package com.evratia.horoscopes;

import android.view.View;

import com.evratia.horoscopes.exceptions.ForceUpgradeException;

import java.util.HashMap;

public class AskActivity extends BaseActivity {

	@Override
	protected void onResume() {
		super.onResume();
		// The indicator is hidden on every resume, even when returning to this screen.
		mIndicator.setVisibility(View.GONE);
	}

	@Override
	public void onValidDataReceived(HashMap<String, HashMap<String, Object>> userSignsData)
			throws ForceUpgradeException {
		super.onValidDataReceived(userSignsData);
		mAdapter = new AskFragmentAdapter(getSupportFragmentManager(),this);
		mPager.setAdapter(mAdapter);
		mPager.setVisibility(View.VISIBLE);
		doPostPageChangeActions("ask", null, this, "/ask");
	}

}
