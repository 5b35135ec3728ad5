/*
 * Compatibility pager screen. After BaseActivity accepts the data, it reads the "compat" array,
 * makes one page per entry, hooks up the indicator and opens the page named in the route or the
 * user's sign. Selecting a page runs the page-change actions for that sign.
 */
package com.evratia.horoscopes;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.evratia.horoscopes.entities.Compatibility;
import com.evratia.horoscopes.exceptions.ForceUpgradeException;
import com.evratia.horoscopes.utils.StringUtils;

import java.util.HashMap;

public class CompatibiltyActivity extends BaseActivity {
	@Override
	protected void onResume() {
		super.onResume();
		mIndicator.setVisibility(View.VISIBLE);
	}

	@Override
	public void onValidDataReceived(
		HashMap<String, HashMap<String, Object>> results)
		throws ForceUpgradeException {
		super.onValidDataReceived(results);
		// The item map is only filled by the super call, so this read must come after it.
		final Compatibility compatibility[] = (Compatibility[]) item
			.get("compat");
		final int idx = getPageIdx(compatibility);

		mAdapter = new CompatibiltyFragmentAdapter(getSupportFragmentManager(),
			this, compatibility);
		mPager.setAdapter(mAdapter);
		mIndicator.setViewPager(mPager);
		mIndicator.setSnap(true);
		mPager.setVisibility(View.VISIBLE);

		mIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) { }
			@Override
			public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) { }
			@Override
			public void onPageSelected(int position) {
				doPostPageChangeActions(position, compatibility);
			}
		});

		// first time view pager starts in first page automatically
		if (idx >= 0) mPager.setCurrentItem(idx);
		// Page 0 is already showing, so selecting it raises no page change and the actions run
		// here; other indexes depend on the listener above.
		if (idx == 0) doPostPageChangeActions(idx, compatibility);
	}

	/**
	 * The event name joins "compatibility-" and the sign, e.g. "compatibility-" + "x" gives
	 * "compatibility-x".
	 */
	private void doPostPageChangeActions(int idx,
		Compatibility compatibility[]) {
		doPostPageChangeActions(
			"compatibility-" + compatibility[idx].sign,
			compatibility[idx].getFBActions(), this, "/compatibility");
	}

	/**
	 * Each route segment is tried by its text before the first "-", so "x-y" is tried as "x", and
	 * the first match wins. It falls back to the user's sign and stays -1 when nothing matches, in
	 * which case the caller selects nothing.
	 */
	private int getPageIdx(Compatibility[] compatibility) {
		int result = -1;
		for (String s : StringUtils.getRoute(this).split("\\/")) {
			String part = s.split("-")[0];
			result = Compatibility.findIndexByName(compatibility, part);
			if (result != -1) break;
		}
		if (result == -1)
			result = Compatibility.findIndexByName(compatibility, user.sign);
		return result;
	}
}
