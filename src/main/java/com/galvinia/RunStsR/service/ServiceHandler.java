/*
 * Dispatches messages by their what code to RunStsRService methods on the handler's thread. It
 * passes arg1 on for codes 5 and 7 and the whole Message for code 10.
 */
package com.galvinia.RunStsR.service;

import android.os.Handler;
import android.os.Message;

/**
 * Runs the service callbacks on this handler's Looper thread. Code 1 comes from onStartCommand,
 * 2/3 from SocketConnectThread, 4-7 from BtConnectionThread, 10 from ForegroundAppMonitor and 15/16
 * from HandshakeThread.
 */
public class ServiceHandler extends Handler {

    final RunStsRService service;

    /**
     * The Handler constructor without a Looper binds this handler to the Looper of the thread that
     * constructs it.
     */
    public ServiceHandler(RunStsRService service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        // handle message by what.
        switch (msg.what) {
            case 1: {
                service.startHandshake();
            } break;

            case 2: {
                service.onConnectionError();
            } break;

            case 3: {
                service.onConnected();
            } break;

            case 4: {
                service.onDisconnected();
            } break;

            case 5: {
                service.onRequestPhoneStatus(msg.arg1);
            } break;

            case 6: {
                service.onReportAck();
            } break;

            case 7: {
                service.onRequestShowUi(msg.arg1);
            } break;

            case 9: {
                service.onRefreshAppList();
            } break;

            case 10: {
                // Code 10 packs the width into the high 16 bits of arg1 and the height into the
                // low 16, with the category in arg2, so the whole message is handed on.
                service.onPhoneStateChanged(msg);
            } break;

            case 11: {
                service.onWarningAccepted();
            } break;

            case 12: {
                service.onWarningNotAccepted();
            } break;

            // Code 15 arrives with handshakeState already 0, and code 16 with state 2.
            case 15: {
                service.onHandshakeFailed();
            } break;

            case 16: {
                service.onHandshakeOk();
            } break;

            // Codes with no case, such as 8, 13 and 14, are ignored.
            default:
                break;
        }
    }
}
