/*
 * Shows a grid of launchable navigation or music apps, chosen by the application mode: 2 means
 * navigation, any other mode means music. A static handler lets other components switch the list,
 * refresh it or close the screen; it is created in onCreate and cleared in onDestroy. The column
 * width comes from the screen height minus the status bar, so that the cells fit the display.
 */
package com.galvinia.RunStsR;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.GridView;
import android.widget.TextView;

import com.galvinia.RunStsR.service.RunStsRService;
import com.galvinia.RunStsR.util.Logger;

import java.lang.reflect.Field;

public class ListActivity extends AppActivity {
	
	/**
	 * Static so other components can post to it; it is null whenever no list screen exists, so
	 * senders must check it first.
	 */
	public static ListActivityHandler handler;
	AppListAdapter adapter;
	
	private int columnWidth;
	private TextView titleView;
	
	private GridView gridView = null;
	
	final void showNaviList() {
		titleView.setText(R.string.navi_list_title);
		adapter = new AppListAdapter(this, columnWidth, 
				RunStsRService.naviApps);
		gridView.setAdapter(adapter);
	}
	
	final void showMusicList() {
		titleView.setText(R.string.music_list_title);
		adapter = new AppListAdapter(this, columnWidth, 
				RunStsRService.musicApps);
		gridView.setAdapter(adapter);
	}
	
	private void initHandler() {
		handler = new ListActivityHandler(this);
		// The column width must be set before initViews builds the adapter, which reads it.
		computeColumnWidth();
	}
	
	private void computeColumnWidth() {
		int sbar = 0;
		try {
			// Reads the platform's internal status-bar height resource by reflection; on any
			// failure sbar stays 0 and the full height is used.
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object obj = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(obj).toString());
			sbar = getResources().getDimensionPixelSize(x);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		DisplayMetrics displayMetricsOrigin = getResources().getDisplayMetrics();
		DisplayMetrics displayMetricsReal = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getRealMetrics(displayMetricsReal);
		int displayWidth = displayMetricsOrigin.widthPixels;
		int displayHeight = displayMetricsOrigin.heightPixels;
		// In portrait the usable height is recomputed as the width minus the pixels the system
		// bars take (real height minus reported height), as if the screen were landscape.
		if(displayHeight > displayWidth) {
			//竖屏
			displayHeight = displayWidth - (displayMetricsReal.heightPixels - displayHeight);
		}
		// Division comes first: a height of 720 and an sbar of 48 give (672 / 11) * 3 = 61 * 3 =
		// 183 pixels.
		columnWidth = (displayHeight - sbar)/ 11 * 3;
		
		Logger.debug("", String.format("get sbar=%d, mColumnWidth=%d", sbar, columnWidth));
	}
	
	private void initViews() {
		titleView = findViewById(R.id.text);
		titleView.setText(2 == app.getMode() ? 
				R.string.navi_list_title : R.string.music_list_title);
	
		// The list chosen here must match the one AppItemClickListener indexes on a tap for the
		// same mode.
		adapter = new AppListAdapter(this, columnWidth, 2 == app.getMode() ? 
				RunStsRService.naviApps : RunStsRService.musicApps);
		gridView = findViewById(R.id.gridviewApp);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AppItemClickListener(this));		
		gridView.setOnTouchListener(new ListTouchListener(this));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this. requestWindowFeature(Window. FEATURE_NO_TITLE);  
		setContentView(R.layout.browse_app_list);
		
		initHandler();
		initViews();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the static reference tells senders that no list screen is open any more.
		handler = null;
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// A relaunch while this screen is open switches the list in place: mode 2 posts 13
		// (navigation), mode 3 posts 14 (music), and other modes change nothing.
		int mode = app.getMode();
		if(2 == mode) {
			handler.sendEmptyMessage(13);
		} else if(3 == mode) {
			handler.sendEmptyMessage(14);
		}
	}	
	
	@Override
	public void onResume() {
		super.onResume();
		Logger.debug("", "ListActivity show ok!");
	}
}
