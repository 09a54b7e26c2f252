/*
 * Wraps a Semaphore whose permits stay at zero or one: acquiring takes the only permit, and
 * release adds one only when none is left, so a second release still lets just one waiter through.
 */
package com.galvinia.RunStsR.util;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A binary gate: taking it closes it, giving it back opens it, and it never holds more than one
 * pass.
 */
public class SemaphoreGate {

    private final Semaphore semaphore;

    public SemaphoreGate(boolean open) {
        semaphore = new Semaphore(open ? 1 : 0);
    }

    /**
     * Blocks until the gate is open, then closes it.
     */
    public void acquire() {
        semaphore.acquireUninterruptibly();
    }

    /**
     * Synchronized so that two releasers cannot both see zero permits and add two.
     */
    public synchronized void release() {
        if (semaphore.availablePermits() == 0) {
            semaphore.release();
        }
    }

    public void lock() {
        acquire();
    }

    public void unlock() {
        release();
    }

    /**
     * Takes the gate within ms milliseconds and tells whether it did.
     */
    public boolean await(long ms) {
        try {
            return semaphore.tryAcquire(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that tryAcquire cleared, so the caller can still see it,
            // and reports the gate as not taken.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
