/*
 * Starts and stops RunStsRService in response to system broadcasts. A headset profile connection
 * starts the service and records the device address. A headset or ACL disconnect of that same
 * device, or Bluetooth being switched off, stops it. Package installs and removals are passed to
 * the service's handler as message 9.
 */
package com.galvinia.RunStsR;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.widget.Toast;

import com.galvinia.RunStsR.service.RunStsRService;
import com.galvinia.RunStsR.util.Logger;
import com.galvinia.RunStsR.util.StringUtils;

public class RunStsRReceiver extends BroadcastReceiver{
	private static final String TAG = RunStsRReceiver.class.getSimpleName();

	private void sendPackageChanged() {
		Message msg = new Message();
		// Message 9 marks a package change; callers must check serviceHandler for null first,
		// because this method does not.
		msg.what = 9;
		RunStsRService.serviceHandler.sendMessage(msg);
	}

	private void startRunService(Context context) {
		Intent intent = new Intent();  
		intent.setClass(context, RunStsRService.class);
		context.startService(intent);
	}

	private void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
	
	private void stopRunService(Context context) {
		if(RunStsRService.isRunning()) {
			Intent intent = new Intent();  
			intent.setClass(context, RunStsRService.class);
			context.stopService(intent);
		}
		// The stop toast is shown whether or not a running service was actually stopped.
		showToast(context, R.string.toast_5);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.debug(TAG, "PhoneLinkReceiver.onReceive()");
		String action = intent.getAction();
		Logger.info(TAG, action);
		
		// Headset profile connection changes are matched by their literal action string.
		if (action.equals("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED"))
		{
			int nState = intent
					.getExtras()
					.getInt(BluetoothProfile.EXTRA_STATE);
			
			// Intermediate states such as connecting match neither branch and are ignored.
			if (nState == BluetoothProfile.STATE_CONNECTED) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Logger.debug(TAG, "Connected, device: " + device.getName());	
				
				// An address is recorded only while the service is stopped, so if a second headset
				// connects while it runs, the stored address still names the first.
				if (!RunStsRService.isRunning()) {
					RunStsRApplication.setBluetoothAddress(device.getAddress());
					startRunService(context);
				}
			}
			else if (nState == BluetoothProfile.STATE_DISCONNECTED) {	
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Logger.debug(TAG, "Disconnected, device: " + device.getName());	
				if(RunStsRService.isRunning()) {    			   
					String address = RunStsRApplication.getBluetoothAddress();
					// Only the device that started the service can stop it: with address A stored,
					// a disconnect from device B leaves the service running, and a blank stored
					// address never matches.
					if(!StringUtils.isBlank(address) && address.equals(device.getAddress())) {
						stopRunService(context);
					}
				}
			}
		} 
		else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
			// Every adapter state change arrives here, but only a disabled adapter stops the
			// service, whichever device started it.
			if(!(BluetoothAdapter.getDefaultAdapter().isEnabled())) {
				Logger.debug(TAG, "Bluetooth closed!");

				if(RunStsRService.isRunning()) {    			   
					Logger.debug(TAG, "stop RunStsR Service...");
					stopRunService(context);
				}
			}
		} 
		else if(action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
			// Uses the same stored-address check as the headset disconnect branch.
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			Logger.debug(TAG, "ACL Disconnected, device: " + device.getName());	
			if(RunStsRService.isRunning()) {    			   
				String address = RunStsRApplication.getBluetoothAddress();
				if(!StringUtils.isBlank(address) && address.equals(device.getAddress())) {
					stopRunService(context);
				}
			}
		}

		else if(action.equals(Intent.ACTION_PACKAGE_ADDED)) {
			// Package events are dropped while no service handler exists.
			if (RunStsRService.serviceHandler != null) {
				sendPackageChanged();
				Logger.debug(TAG, "package added: " + intent.getDataString());
			}
		}
		else if(action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
			if (RunStsRService.serviceHandler != null) {
				sendPackageChanged();
				Logger.debug(TAG, "package removed: " + intent.getDataString());
			}
		}
	}

}
