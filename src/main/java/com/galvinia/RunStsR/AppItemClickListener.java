/*
 * Launches the app behind a tapped grid cell, taking its stored intent from the service's
 * navigation list in mode 2 and from the music list in any other mode.
 */
package com.galvinia.RunStsR;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.galvinia.RunStsR.model.AppInfo;
import com.galvinia.RunStsR.service.RunStsRService;

class AppItemClickListener implements AdapterView.OnItemClickListener {
	final ListActivity activity;

	AppItemClickListener(ListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position,
			long id) {
		// The position indexes the same list ListActivity hands to the adapter for this mode, and
		// new Intent copies the stored intent before it is started.
		if (2 == activity.app.getMode()) {
			Intent i = new Intent(((AppInfo) RunStsRService.naviApps.get(position))
					.getIntent());
			activity.startActivity(i);
		}
		else {
			Intent i = new Intent(((AppInfo) RunStsRService.musicApps.get(position))
					.getIntent());

			activity.startActivity(i);
		}
	}
}
