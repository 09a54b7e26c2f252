/*
 * Tells the user there is no navigation or music app to show, choosing the message from the
 * application mode (2 means navigation, any other mode means music). Like ListActivity, it exposes
 * a static handler, set in onCreate and cleared in onDestroy, through which the text is changed or
 * the screen is closed.
 */
package com.galvinia.RunStsR;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.galvinia.RunStsR.util.Logger;

public class NoAppActivity extends AppActivity {
	
	public static NoAppHandler handler;
	TextView messageView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this. requestWindowFeature(Window. FEATURE_NO_TITLE);  
		setContentView(R.layout.activity_noapp);
		
		handler = new NoAppHandler(this);
		messageView = findViewById(R.id.message_text);
		messageView.setText(2 == app.getMode() ? 
                                R.string.no_navi_app : R.string.no_music_app);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler = null;
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		int mode = app.getMode();
		
		// Mode 2 posts 13 and mode 3 posts 14, so the handler swaps the message text; other modes
		// leave it as it is.
		if(2 == mode) {
			handler.sendEmptyMessage(13);
		} else if(3 == mode) {
			handler.sendEmptyMessage(14);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Logger.debug("", "NoAppActivity show ok!");
	}
    
}
