/*
 * Applies messages to NoAppActivity on its thread: 8 finishes it, 13 and 14 set the no-navigation
 * or no-music text, and any other code is ignored.
 */
package com.galvinia.RunStsR;

import android.os.Handler;
import android.os.Message;

public class NoAppHandler extends Handler {
	final NoAppActivity activity;

	public NoAppHandler(NoAppActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 8:
			activity.finish();
			break;
		case 13:
			activity.messageView.setText(R.string.no_navi_app);
			break;
		case 14:
			activity.messageView.setText(R.string.no_music_app);
			break;
		default:
			break;
		}
	}
}
