/*
 * Base for error screens: a subclass gives the layout, and an optional reload button restarts at
 * AuthorizationActivity without animation and closes this screen.
 */
package com.evratia.horoscopes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public abstract class ErrorScreenActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// ignore saved states when app in error state
		super.onCreate(null);

		// get layout from subclass
		setContentView(getContentViewResourceId());

		// Layouts without a reload button just show the message.
		Button reloadButton = (Button) findViewById(R.id.reloadButton);
		if (reloadButton != null) {
			final Activity activity = this;
			reloadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.startActivity(new Intent(activity,
						AuthorizationActivity.class)
						.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
					// Finishing removes the error screen from the back stack.
					activity.finish();
				}
			});
		}
	}

	// abstract method
	protected abstract int getContentViewResourceId();
}
