/*
 * Error screen with the maintenance layout and the inherited reload button.
 */
package com.evratia.horoscopes;

public class MaintenanceActivity extends ErrorScreenActivity {
	@Override
	protected int getContentViewResourceId() {
		return R.layout.view_maintenance;
	}
}
