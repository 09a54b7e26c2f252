package com.galvinia.RunStsR;

import android.os.Bundle;
import android.view.Menu;
import android.widget.Button;

public class FailSafeActivity extends AppActivity {
	
	/**
	 * Must run after setContentView, otherwise the button lookup finds nothing to bind.
	 */
	private void bindSettingsButton() {
		Button btnSettings = findViewById(R.id.btn_jump_2_settings);
		btnSettings.setOnClickListener(new SettingsClickListener(this));		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_fail_safe);
		bindSettingsButton();
	}

	/**
	 * Always returns true so the inflated menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.fail_safe, menu);
		return true;
	}

}
