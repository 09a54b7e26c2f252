/*
 * Keeps the app grid fixed by consuming move events, while taps and all other events still reach
 * the grid so item clicks work.
 */
package com.galvinia.RunStsR;

import android.view.MotionEvent;
import android.view.View;

class ListTouchListener implements View.OnTouchListener {
	final ListActivity activity;

	ListTouchListener(ListActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Consuming ACTION_MOVE stops the grid from scrolling.
		if (MotionEvent.ACTION_MOVE == event.getAction())
			return true;
		return false;
	}
}
