/*
 * Error screen with the generic error layout, whose text is set to the no-data message.
 */
package com.evratia.horoscopes;

import android.os.Bundle;
import android.widget.TextView;

public class NoDataAvailableActivity extends ErrorScreenActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The super call sets the content view, so the text view can only be found after it.
		super.onCreate(savedInstanceState);
		((TextView) findViewById(R.id.errorText)).
			setText(getString(R.string.noDataAvailable));
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.view_error;
	}
}
