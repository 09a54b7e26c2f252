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
		// Action 2 is ACTION_MOVE. Consuming it stops the grid from scrolling.
		if (2 == event.getAction())
			return true;
		return false;
	}
}
