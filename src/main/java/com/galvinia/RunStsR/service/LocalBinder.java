/*
 * Binder that carries the RunStsRService instance it was built with.
 */
package com.galvinia.RunStsR.service;

import android.os.Binder;

public class LocalBinder extends Binder {
    final RunStsRService service;

    public LocalBinder(RunStsRService service) {
        this.service = service;
    }
}
