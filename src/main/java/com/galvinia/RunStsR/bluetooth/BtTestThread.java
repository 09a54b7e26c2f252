/*
 * Runs once on its own thread: it waits and then posts a single empty message to the handler it
 * was built with.
 */
package com.galvinia.RunStsR.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.SystemClock;

/**
 * Stands in for the headset in debug mode: after a short wait it posts the headset's reply
 * (message 6), so the waiting handshake completes.
 */
public class BtTestThread extends Thread {

    private final Handler handler;

    public BtTestThread(BluetoothSocket socket, Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        // SystemClock.sleep ignores interrupts, so the wait always lasts the full 500 ms.
        SystemClock.sleep(500);
        if (handler != null) {
            handler.sendEmptyMessage(6);
        }
    }
}
