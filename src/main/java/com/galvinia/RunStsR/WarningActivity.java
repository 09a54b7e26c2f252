/*
 * Asks the user to accept or reject a warning and passes the answer on. If RunStsRService's
 * handler exists, it receives message 11 for accept or 12 for reject. Otherwise the warning state
 * is stored in the application (0 or 1) and the service is started for a connected headset. On
 * creation the screen checks usage-stats access, then looks up a connected headset through
 * HeadsetServiceListener, which fills the device field.
 */
package com.galvinia.RunStsR;

import android.app.usage.UsageStats;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import com.galvinia.RunStsR.service.RunStsRService;
import com.galvinia.RunStsR.util.Logger;

import java.util.List;

public class WarningActivity extends AppActivity implements View.OnClickListener
{
	/**
	 * Also used by HeadsetServiceListener for its log lines.
	 */
	protected static final String TAG = WarningActivity.class.getSimpleName();

	BluetoothAdapter bluetoothAdapter;
	/**
	 * Built at field initialization; the listener writes the device field once the headset proxy
	 * connects.
	 */
	private BluetoothProfile.ServiceListener profileListener = new HeadsetServiceListener(this);

	private void bindButtons()
	{
		findViewById(R.id.btn_noaccept).setOnClickListener(this);
		findViewById(R.id.btn_accept).setOnClickListener(this);
	}

	private void connectHeadsetProfile()
	{
		// No lookup is made while the service runs, so device stays null and an answer given here
		// cannot start the service again.
		if (RunStsRService.isRunning())
		{
			return;
		}
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null)
		{
			// The proxy arrives asynchronously, so if the user answers first, device is still null
			// and no service is started.
			bluetoothAdapter.getProfileProxy(this, profileListener,
					BluetoothProfile.HEADSET);
		}
	}

	private void rejectWarning()
	{
		if (RunStsRService.serviceHandler != null)
		{
			RunStsRService.serviceHandler
					.sendEmptyMessage(12);
		} else
		{
			// With no service handler, the answer is kept in the application as warning state 1
			// before the service is started.
			app.setWarningState(1);
			startSelectedService();
		}
		// Both paths close the screen after the answer is passed on.
		finish();
	}

	private void acceptWarning()
	{
		if (RunStsRService.serviceHandler != null)
		{
			RunStsRService.serviceHandler
					.sendEmptyMessage(11);
		} else
		{
			app.setWarningState(0);
			startSelectedService();
		}
		finish();
	}

	BluetoothDevice device;

	private void startSelectedService()
	{
		// Nothing starts unless a connected headset was found; the address is stored first because
		// the receiver compares disconnecting devices against it.
		if (device != null)
		{
			RunStsRApplication.setBluetoothAddress(device.getAddress());
			Intent intent = new Intent();
			intent.setClass(this, RunStsRService.class);
			this.startService(intent);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_noaccept:
			rejectWarning();
			break;
		case R.id.btn_accept:
			acceptWarning();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// 获取UsageStatsManager service
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			android.app.usage.UsageStatsManager usd = (android.app.usage.UsageStatsManager) this.getSystemService(Context.USAGE_STATS_SERVICE);
			// 获取一个long类型的时间，用来设置查询记录的起止时间。
			long current = System.currentTimeMillis();
			List<UsageStats> usageStatsList = usd
					.queryUsageStats(android.app.usage.UsageStatsManager.INTERVAL_BEST, 0, current);
			// Stats are queried from time 0 to now; a null or empty result shows a toast and opens
			// the usage-access settings page, while this screen still goes on to open.
			if (usageStatsList == null || usageStatsList.isEmpty())
			{
				Toast.makeText(this, "请打开权限", Toast.LENGTH_LONG).show();
				Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
				startActivity(intent);
			}
		}
		// The usage check runs before super.onCreate, so app is not yet set at that point; the
		// check uses only this activity as a context.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_warning);

		bindButtons();
		connectHeadsetProfile();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Logger.debug(TAG, "WarningActivity.onResume()!");
	}

}
