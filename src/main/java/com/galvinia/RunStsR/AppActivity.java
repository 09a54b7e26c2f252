/*
 * Base screen that registers itself with the application on create and unregisters on destroy, so
 * the application can finish each registered screen on exit.
 */
package com.galvinia.RunStsR;

import android.app.Activity;
import android.os.Bundle;

public class AppActivity extends Activity {

	protected RunStsRApplication app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = (RunStsRApplication) getApplication();
		app.registerActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		app.unregisterActivity(this);
		app = null;
	}

}
