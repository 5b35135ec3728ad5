/*
 * Pager adapter with one compatibility page per array entry, in array order. Each page is built
 * through newInstance with the activity, so it gets the shared reading, stuff and user.
 */
package com.evratia.horoscopes;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.evratia.horoscopes.entities.Compatibility;

class CompatibiltyFragmentAdapter extends FragmentStatePagerAdapter {
	private BaseActivity activity;
	private Compatibility compatibility[];

	public CompatibiltyFragmentAdapter(FragmentManager fm,
		BaseActivity activity, Compatibility compatibility[]) {
		super(fm);
		this.activity = activity;
		this.compatibility = compatibility;
	}

	@Override
	public Fragment getItem(int position) {
		return CompatibiltyFragment.newInstance(activity, compatibility[position]);
	}

	@Override
	public int getCount() {
		return compatibility.length;
	}
}
