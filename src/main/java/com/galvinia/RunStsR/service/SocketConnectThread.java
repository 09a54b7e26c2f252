/*
 * Opens an RFCOMM connection on its own thread to the Bluetooth address read from
 * RunStsRApplication, keeping the socket in service.btSocket. It posts code 3 with errorCode 0 on
 * success, and code 2 on any failure with errorCode naming the failed step.
 */
package com.galvinia.RunStsR.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;

import com.galvinia.RunStsR.RunStsRApplication;
import com.galvinia.RunStsR.util.Logger;
import com.galvinia.RunStsR.util.StringUtils;

import java.io.IOException;

class SocketConnectThread extends Thread {

    final RunStsRService service;

    SocketConnectThread(RunStsRService service) {
        this.service = service;
    }

    public void run() {
        try {
            // A retryCount above zero delays the attempt by one second, while zero starts it at
            // once.
            if (service.retryCount > 0) {
                SystemClock.sleep(1000);
            }

            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            // Stop discovering to insure success of socket connecting.
            btAdapter.cancelDiscovery();

            // retrieve mac address from SharedPref.
            final String macAddr = RunStsRApplication.getBluetoothAddress();
            // A blank address fails with 9000 before any device lookup.
            if (StringUtils.isBlank(macAddr)) {
                Logger.error(RunStsRService.logTag, "getMacAddr failed!");
                service.errorCode = 9000;
                service.sendHandlerMessage(2);
                return;
            }

            // getRemoteDevice throws IllegalArgumentException for a malformed address, which maps
            // to 9001, and an IOException from socket creation maps to 9002.
            BluetoothDevice btDevice = btAdapter.getRemoteDevice(macAddr);
            service.btSocket = btDevice.createRfcommSocketToServiceRecord(RunStsRService.sppUuid);
        } catch (IllegalArgumentException e) {
            Logger.error(RunStsRService.logTag, "getRemoteDevice error");
            service.errorCode = 9001;
            service.sendHandlerMessage(2);
            return;
        } catch (IOException e) {
            Logger.error(RunStsRService.logTag, "socket creation failed");
            service.errorCode = 9002;
            service.sendHandlerMessage(2);
            return;
        }

        // connect blocks until it succeeds or throws. On failure the socket is closed and 9003 is
        // reported, and an error while closing is only logged.
        try {
            service.btSocket.connect();
            Logger.info(RunStsRService.logTag, "spp connected");
            service.errorCode = 0;
            service.sendHandlerMessage(3);
        } catch (IOException e) {
            Logger.error(RunStsRService.logTag, "spp connect failed");
            try {
                service.btSocket.close();
            } catch (IOException e2) {
                Logger.error(RunStsRService.logTag, "unable to close socket");
            }
            service.errorCode = 9003;
            service.sendHandlerMessage(2);
            return;
        }
    }
}
