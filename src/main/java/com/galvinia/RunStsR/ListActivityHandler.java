/*
 * Runs commands for ListActivity on its thread: 8 closes the screen, 9 refreshes the grid, and 13
 * or 14 switch to the navigation or music list, while any other code is ignored.
 */
package com.galvinia.RunStsR;

import android.os.Handler;
import android.os.Message;

public class ListActivityHandler extends Handler {
	final ListActivity activity;

	public ListActivityHandler(ListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 8:
			activity.finish();
			break;
		case 9:
			activity.adapter.notifyDataSetChanged();
			break;
		case 13:
			activity.showNaviList();
			break;
		case 14:
			activity.showMusicList();
			break;
		default:
			break;
		}
	}
}
