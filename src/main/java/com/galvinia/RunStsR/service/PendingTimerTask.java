/*
 * Timer task that sends one delayed report using values captured at creation. Under txLock, it
 * throttles that report against the service's reportTimers list.
 */
package com.galvinia.RunStsR.service;

import com.galvinia.RunStsR.util.CollectionUtils;

import java.util.Timer;
import java.util.TimerTask;

class PendingTimerTask extends TimerTask {

        final RunStsRService service;
        /**
         * These captured values are what the report sends, not the values current when the task
         * fires.
         */
        private final int lastCategory;
        private final int warning;
        private final int screenWidth;
        private final int screenHeight;
        private final boolean useTimer;
        /**
         * The entry in service.reportTimers that this task removes when it fires.
         */
        private final Timer taskTimer;

        PendingTimerTask(RunStsRService service,
                         int lastCategory,
                         int warning,
                         int screenWidth,
                         int screenHeight,
                         boolean useTimer,
                         Timer taskTimer) {
            this.service = service;
            this.lastCategory = lastCategory;
            this.warning = warning;
            this.screenWidth = screenWidth;
            this.screenHeight = screenHeight;
            this.useTimer = useTimer;
            this.taskTimer = taskTimer;
        }

        @Override
        public void run() {
            // txLock guards reportTimers, and each branch unlocks before calling sendReport, so
            // the report is sent outside the lock.
            service.txLock.lock();
            // no timers enqueued, just send the report
            if (CollectionUtils.isEmpty(service.reportTimers)) {
                service.txLock.unlock();
                service.sendReport(
                    lastCategory,
                    warning,
                    screenWidth,
                    screenHeight,
                    useTimer);
            } else if (service.reportTimers.size() >= 2) {
                // too many reports in queue, just ignore our report timer.
                service.reportTimers.remove(taskTimer);
                // With two or more queued timers, this report is dropped and the list shrinks by
                // at most this task's own entry.
                service.txLock.unlock();
            } else {
                // if our timer is pending, then just do it, and clear the enqueued timer
                service.reportTimers.remove(taskTimer);
                // With exactly one entry, the report is sent whether or not that entry was
                // taskTimer.
                service.txLock.unlock();
                service.sendReport(
                    lastCategory,
                    warning,
                    screenWidth,
                    screenHeight,
                    useTimer);
            }
        }
    }
