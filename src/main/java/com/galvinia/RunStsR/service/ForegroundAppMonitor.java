package com.galvinia.RunStsR.service;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.Message;

import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;
import com.galvinia.RunStsR.util.CollectionUtils;
import com.galvinia.RunStsR.util.ScreenUtils;
import com.galvinia.RunStsR.util.StringUtils;

import java.util.List;
import java.util.TimerTask;

/**
 * Polls screen size and foreground app on a timer and posts a what=10 message to the service
 * handler only when either has changed since the previous sample. The first sample only records
 * values and never posts.
 */
public class ForegroundAppMonitor extends TimerTask {

    protected static final String TAG = ForegroundAppMonitor.class.getSimpleName();
    private Context context;
    private ActivityManager activityManager;
    private int screenWidth = -1;
    private int screenHeight = -1;
    private int lastCategory = -1;

    public ForegroundAppMonitor(Context context) {
        this.context = context;

        // obtain activity manager for foreground app query
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * -1 means no category seen yet. The first call only stores the category and returns false.
     * Later calls return true only when the category differs.
     */
    private boolean updateCategory(int category) {
        // never set yet
        if (-1 == lastCategory) {
            lastCategory = category;
            return false;
        } else if (category != lastCategory) {
            lastCategory = category;
            return true;
        }

        return false;
    }

    /**
     * Only a change in ss[0] is reported. A change in ss[1] alone is neither reported nor stored,
     * so screenHeight stays at its old value.
     */
    private boolean updateScreenSize() {
        // pull display size from android OS
        int[] ss = ScreenUtils.getScreenSize(context);
        // do update if the display size changed
        if (-1 == screenWidth || -1 == screenHeight) {
            screenWidth = ss[0];
            screenHeight = ss[1];
            return false;
        } else if (ss[0] != screenWidth) {
            screenWidth = ss[0];
            screenHeight = ss[1];
            return true;
        }

        return false;
    }

    /**
     * Below L this reads the top running task. From L it uses usage stats first. If that is blank,
     * it returns false from N on and keeps the old category. On L it tries the
     * foreground-importance process and then the process list. On L MR1 it tries only the process
     * list.
     */
    private boolean updateForegroundCategory() {
        // acquire foreground app
        String currentPackage = null;

        // Below L ...
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // use activity manager for running task
            currentPackage =
                activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
        } else {
            // Usage stats since L
            currentPackage = queryLastUsedPackage();

            if (StringUtils.isBlank(currentPackage)) {
                // no fallback from N on
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    return false;
                }

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // Try find foreground 'important' process
                    currentPackage = findImportantProcessName();

                    // If still blank, try another way
                    if (StringUtils.isBlank(currentPackage)) {
                        // Another way to find foreground application
                        currentPackage = findAppProcessName();
                    }
                } else {
                    // Another way to find foreground application
                    currentPackage = findAppProcessName();
                }
            }
        }

        // if no foreground process, just update for idle category
        if (StringUtils.isBlank(currentPackage)) {
            // No detectable foreground app counts as the idle category 0.
            return updateCategory(0);
        }

        // map the foreground package to its category
        if (RunStsRService.musicPackages.contains(currentPackage)) {
            return updateCategory(1);
        } else if (RunStsRService.naviPackages.contains(currentPackage)) {
            return updateCategory(2);
        } else if (context.getApplicationInfo().packageName.equals(currentPackage)) {
            // This app itself is category 3. Any package not in either list falls back to 0, the
            // same as no foreground app.
            return updateCategory(3);
        } else {
            return updateCategory(0);
        }
    }

    /**
     * Returns the package with the latest lastTimeUsed in the past 24 hours (1000 * 3600 * 24 =
     * 86,400,000 ms, which fits in an int). Returns null when the list is null or empty.
     */
    private String queryLastUsedPackage() {
        String currentPackage = null;

        // figure out time span for querying application usage stats
        long ts = System.currentTimeMillis();
        // query usage stats from system
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_BEST,
            ts - 1000 * 3600 * 24,
            ts);

        if (!CollectionUtils.isEmpty(appList)) {
            UsageStats recentStats = null;
            for (UsageStats usageStats : appList) {
                // Strict < keeps the earliest entry when last-used times are equal.
                if (recentStats == null || recentStats.getLastTimeUsed() < usageStats.getLastTimeUsed()) {
                    recentStats = usageStats;
                }
            }
            currentPackage = recentStats.getPackageName();
        }

        return currentPackage;
    }

    /**
     * Returns the processName of the first process with IMPORTANCE_FOREGROUND, in list order. The
     * caller compares it against package names.
     */
    private String findImportantProcessName() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }

        List<ActivityManager.RunningAppProcessInfo> alp = am.getRunningAppProcesses();
        if (CollectionUtils.isEmpty(alp)) {
            return null;
        }

        for (ActivityManager.RunningAppProcessInfo appInfo : alp) {
            if (appInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return appInfo.processName;
            }
        }

        return null;
    }

    /**
     * Returns the name of the first process whose oom_score_adj() is 0. Any exception ends the
     * scan and yields null, even if later entries would match.
     */
    private String findAppProcessName() {
        List<AndroidAppProcess> processes = AndroidProcesses.getRunningForegroundApps(context);
        if (CollectionUtils.isEmpty(processes)) {
            return null;
        }

        for (AndroidAppProcess process : processes) {
            try {
                if (0 == process.oom_score_adj()) {
                    return process.name;
                }
            } catch (Exception e) {
                // stop on the first unreadable process
                break;
            }
        }

        return null;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getLastCategory() {
        return lastCategory;
    }

    @Override
    public void run() {
        // Skips the whole sample, with no state update, while the service is stopped or has no
        // handler.
        if (!RunStsRService.isRunning() || null == RunStsRService.serviceHandler) {
            return;
        }

        boolean screenSizeUpdated = updateScreenSize();
        boolean categoryUpdated = updateForegroundCategory();

        if (screenSizeUpdated || categoryUpdated) {
            Message msg = new Message();
            msg.what = 10;
            // The width goes in the high 16 bits and the height in the low 16. For example 1920 and
            // 1080 give 0x07800438. The height must fit in 16 bits to stay separable.
            msg.arg1 = (screenWidth << 16 | screenHeight);
            msg.arg2 = lastCategory;

            // The static handler is read again because it may have been cleared since the check at
            // the top.
            if (null != RunStsRService.serviceHandler) {
                RunStsRService.serviceHandler.sendMessage(msg);
            }
        }
    }

}
