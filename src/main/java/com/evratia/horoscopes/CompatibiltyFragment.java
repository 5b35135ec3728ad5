/*
 * One compatibility page: it shows a panel for the most and one for the least compatible sign,
 * each with star ratings and a facepile of that sign's friends. Data is copied from the activity
 * when the page is made and is saved to and restored from the state bundle. Comments are filed
 * under this page's sign.
 */
package com.evratia.horoscopes;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evratia.horoscopes.entities.Compatibility;
import com.evratia.horoscopes.entities.Reading;

public final class CompatibiltyFragment extends BaseFragment {
	// Attributes
	protected Compatibility compatibility;
	protected Reading reading[];

	// Implementations
	public static CompatibiltyFragment newInstance(BaseActivity activity,
		Compatibility compatibility) {
		// Fields are set directly rather than through arguments, so a recreated page depends on
		// the saved state read in onCreate.
		CompatibiltyFragment fragment = new CompatibiltyFragment();

		fragment.compatibility = compatibility;
		fragment.reading = activity.reading;
		fragment.stuff = activity.stuff;
		fragment.user = activity.user;

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			compatibility = (Compatibility) savedInstanceState.getSerializable("compatibility");
			reading = (Reading[]) savedInstanceState.getSerializable("reading");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("compatibility", compatibility);
		outState.putSerializable("reading", reading);
	}

	@Override
	public int getBaseLayoutId() {
		return R.layout.view_compatibility;
	}

	@Override
	public String getResolutionsThread() {
		return compatibility.sign;
	}

	@Override
	public void onResume() {
		// Both panels are rebuilt on every resume; each container is cleared first, so repeated
		// resumes do not stack panels.
		super.onResume();
		setCompatibility(true);
		setCompatibility(false);
	}

	private void setCompatibility(boolean isMost) {
		LinearLayout widget = (LinearLayout) layout
			.findViewById(isMost ? R.id.widgetCompatibilityMost
				: R.id.widgetCompatibilityLeast);
		if (widget != null) {
			widget.removeAllViews();

			Reading oppositeSign = Reading.findByName(reading,
				compatibility.compat_sign(isMost));

			LinearLayout widgetContent = (LinearLayout) this.getActivity()
				.getLayoutInflater().inflate(
					R.layout.widget_compatibility_info, widget, false);
			widget.addView(widgetContent);

			((TextView) widgetContent.findViewById(R.id.compatibilityTitle))
				.setText(getActivity().getString(
					R.string.titleCompatible,
					Reading.findByName(reading, compatibility.sign).title,
					isMost ? "MOST" : "LEAST", oppositeSign.title));

			setRating(widgetContent, R.id.compatibilityFriendshipStars,
				compatibility.friendship(isMost));
			setRating(widgetContent, R.id.compatibilityLoveStars, compatibility
				.love(isMost));
			setRating(widgetContent, R.id.compatibilityBusinessStars,
				compatibility.work(isMost));
			((ImageView) widgetContent.findViewById(R.id.compatibilitySign))
				.setImageResource(oppositeSign
					.getSignImgId(this.getActivity()));

			setFacepile(isMost ? R.id.widgetFacepileMost
				: R.id.widgetFacepileLeast, oppositeSign.getFriends(),
				oppositeSign.title, compatibility.feed(isMost));
		}
	}

	private void setRating(LinearLayout layout, int rid, String value) {
		RatingBar bar = (RatingBar) layout.findViewById(rid);
		bar.setNumStars(5);
		bar.setStepSize(0.5f);
		// The value is parsed as an integer and divided by 20, so 100 fills all five stars and
		// "70" gives 3.5; a non-integer string throws NumberFormatException.
		bar.setRating(Integer.parseInt(value) / 20f);
	}
}
