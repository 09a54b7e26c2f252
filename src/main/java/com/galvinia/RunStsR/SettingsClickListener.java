/*
 * Opens the system application settings screen and then closes the fail-safe screen that showed
 * the button.
 */
package com.galvinia.RunStsR;

import android.content.Intent;
import android.view.View;

class SettingsClickListener implements View.OnClickListener {
	final FailSafeActivity activity;

	SettingsClickListener(FailSafeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent("android.settings.APPLICATION_SETTINGS");
		activity.startActivity(i);
		activity.finish();
	}
}
