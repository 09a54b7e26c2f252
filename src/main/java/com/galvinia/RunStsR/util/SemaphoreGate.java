package com.galvinia.RunStsR.util;

/**
 * A binary gate: taking it closes it, giving it back opens it, and it never holds more than one
 * pass.
 */
public class SemaphoreGate {

    private boolean open;

    public SemaphoreGate(boolean open) {
        this.open = open;
    }

    /**
     * Blocks until the gate is open, then closes it.
     */
    public synchronized void acquire() {
        boolean interrupted = false;
        while (!open) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        open = false;
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void release() {
        open = true;
        notifyAll();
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
    public synchronized boolean await(long ms) {
        long deadline = System.currentTimeMillis() + ms;
        while (!open) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        open = false;
        return true;
    }
}
