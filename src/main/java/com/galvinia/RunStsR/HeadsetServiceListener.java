/*
 * Receives the headset profile proxy that WarningActivity requests and stores in that activity the
 * first bonded device the proxy reports as connected. The proxy is closed right after this single
 * scan.
 */
package com.galvinia.RunStsR;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import com.galvinia.RunStsR.util.Logger;

import java.util.Set;

class HeadsetServiceListener implements BluetoothProfile.ServiceListener {
	final WarningActivity activity;

	HeadsetServiceListener(WarningActivity activity) {
		this.activity = activity;
	}

	@Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        BluetoothHeadset headset = (BluetoothHeadset)proxy;
        Set<BluetoothDevice> devices = activity.bluetoothAdapter.getBondedDevices();
        
        for (BluetoothDevice device : devices) {
            int state = headset.getConnectionState(device);
            Logger.error(WarningActivity.TAG, device.getName() + ", " + state);
            
            // The scan stops at the first connected device; if none is connected, activity.device
            // keeps its earlier value.
            if (state == BluetoothHeadset.STATE_CONNECTED) {
                activity.device = device;
                break;
            }
        }
        
        // The proxy is released as soon as the lookup is done, so later connection changes are not
        // tracked here.
        activity.bluetoothAdapter.closeProfileProxy(profile, proxy);
    }
    
    @Override
    public void onServiceDisconnected(int profile) {
    
    }

}
