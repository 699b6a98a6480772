package com.obvanex.appcloud.util;

import com.obvanex.appcloud.activity.AppcloudActivity;

import java.util.TimerTask;

/**
 * Timer task that adds progress on each tick during the first 10 ticks.
 */
final class ProgressTask extends TimerTask {
    final VersionChecker checker;
    final AppcloudActivity activity;
    ProgressTask(VersionChecker checker, AppcloudActivity activity) {
        this.checker = checker;
        this.activity = activity;
    }
    @Override
    public final void run() {
        // The counter keeps rising after 10 ticks but progress stops, so at one tick per second
        // the splash gains at most 10 × 5 = 50.
        checker.progressTicks++;
        if (checker.progressTicks <= 10) { // 最多10秒
            activity.apiManager.splash.addProgress(5);
        }
    }
}
