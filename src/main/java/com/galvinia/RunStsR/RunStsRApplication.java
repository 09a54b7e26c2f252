/*
 * Holds app-wide state shared by the screens, the receiver and the service: the address of the
 * Bluetooth device that started the service, a list of live activities, the current mode and
 * several integer state values. On creation it installs CrashHandler as the default uncaught
 * exception handler. exitApp finishes every registered activity and then kills its own process.
 */
package com.galvinia.RunStsR;

import android.app.Activity;
import android.app.Application;

import com.galvinia.RunStsR.util.Logger;

import java.util.ArrayList;

public class RunStsRApplication extends Application {
	private static final String TAG = RunStsRApplication.class.getSimpleName();
	
	/**
	 * Static, so it outlives single screens; the receiver compares it with a disconnecting device
	 * to decide whether to stop the service.
	 */
	private static String bluetoothAddress;
	public static void setBluetoothAddress(String bluetoothAddress) {
		RunStsRApplication.bluetoothAddress = bluetoothAddress;
	}

	public static String getBluetoothAddress() {
		return bluetoothAddress;
	}
	
	/**
	 * Filled by AppActivity in onCreate and emptied in onDestroy; remove takes out only the first
	 * matching entry.
	 */
	private ArrayList activities;
	private int pendingState;
	private int connectionState;
	private int warningState;
	private int tempState;
	private int extraState;
	private int auxState; 
	private int mode;
	private int lastState;
	private boolean debugMode;
	
	public RunStsRApplication() {
		activities = new ArrayList();
		// Starts at 3; WarningActivity later stores 0 on accept or 1 on reject when no service
		// handler exists.
		warningState = 3;
		// Mode 0 is not 2, so until setMode changes it the list and no-app screens show music
		// content.
		mode = 0;
		debugMode = false;
	}
	
	private void registerExceptionHandler() {
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		registerExceptionHandler();
	}

	public void exitApp() {
		for(Object activity : activities) {
			if(null != activity) 
				((Activity)activity).finish();
		}
		activities.clear();
		
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	public void setConnectionState(int value) {
		connectionState = value;
	}
	
	public void registerActivity(Activity activity) {
		activities.add(activity);
	}
	
	public int getWarningState() {
		return warningState;
	}
	
	public void setPendingState(int value) {
		pendingState = value;
	}
	
	public void unregisterActivity(Activity activity) {
		activities.remove(activity);
	}
	
	public int getMode() {
		return mode;
	}

	public void setLastState(int value) {
		lastState = value;
	}

	public void setTempState(int value) {
		tempState = value;
	}

	public void setAuxState(int value) {
		auxState = value;
	}

	public boolean isDebugMode() {
		return debugMode;
	}

	public void setExtraState(int value) {
		this.extraState = value;
	}

	public void setWarningState(int value) {
		warningState = value;
		Logger.debug(TAG, "set warning state: " + value);
	}
	
	public void setMode(int value) {
		this.mode = value;
	}
}
