/*
 * Runs one handshake on its own thread. It marks the service as awaiting, waits briefly for the
 * monitor's first screen reading and sends a report. It then waits on rxLock for a reply and posts
 * code 16 with handshakeState 2 on success, or code 15 with state 0 when the wait returns false.
 */
package com.galvinia.RunStsR.service;

import android.os.SystemClock;

import com.galvinia.RunStsR.util.Logger;

class HandshakeThread extends Thread {

    final RunStsRService service;

    HandshakeThread(RunStsRService service) {
        this.service = service;
    }

    public void run() {
        // change handshake state to awaiting
        service.handshakeState = 1;
        Logger.debug(RunStsRService.logTag, "handshaking...");

        // Wait foreground app monitor
        for (int i = 0; i < 5; ++i) {
            // -1 is the monitor's unset width, so this waits at most 5 × 500 ms = 2.5 s; if it is
            // still -1, the report carries -1 sizes.
            if (-1 != service.monitorTask.getScreenWidth()) {
                break;
            } else {
                SystemClock.sleep(500);
            }
        }

        service.sendReport(
            service.monitorTask.getLastCategory(),
            service.appState.getWarningState(),
            service.monitorTask.getScreenWidth(),
            service.monitorTask.getScreenHeight(),
            false);

        // start waiting handshake response
        if (!service.rxLock.await(2000L)) {
            service.handshakeState = 0;
            service.sendHandlerMessage(15);
        } else {
            service.handshakeState = 2;
            service.sendHandlerMessage(16);
        }
    }
}
