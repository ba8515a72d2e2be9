/*
 * Runs on the work thread as the gate before a real check. It stops when updates are disabled, no
 * network is available, the battery is low or it is night. Otherwise it starts a
 * CheckUpdateThread, or, if one is already running, asks that thread for another pass. A manual
 * trigger skips the battery and night rules but not the disabled or network checks. A network
 * failure is recorded through UpdateNetworkChangedReceiver and is cleared once a network is
 * available.
 */
package me.panpf.app.update;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import androidx.annotation.NonNull;

import me.panpf.app.update.auto.AutoDownloadManager;

/**
 * Check update start up work, do some basic checks
 */
public class CheckUpdateTask implements Runnable {

    /**
     * Automatic checks are skipped from 23:00 up to, but not including, 07:00 local time. Because
     * 23 > 7, the window wraps past midnight.
     */
    private static final HourOfDayLimit[] DISABLED_HOUR_OF_DAY_LIMITS = new HourOfDayLimit[]{
            new HourOfDayLimit(23, 7)
    };

    @NonNull
    private Application application;
    @NonNull
    private AppUpdater appUpdater;
    @NonNull
    private CheckUpdateCallback checkUpdateCallback;
    @NonNull
    private DataRepository dataRepository;
    @NonNull
    private Preferences preferences;
    @NonNull
    private ListenerManager listenerManager;
    @NonNull
    private AutoDownloadManager autoDownloadManager;

    @NonNull
    private String triggerType;
    private boolean userManuallyTriggers;

    CheckUpdateTask(@NonNull Application application, @NonNull AppUpdater appUpdater,
                    @NonNull CheckUpdateCallback checkUpdateCallback,
                    @NonNull DataRepository dataRepository,
                    @NonNull Preferences preferences,
                    @NonNull ListenerManager listenerManager,
                    @NonNull AutoDownloadManager autoDownloadManager,
                    @NonNull String triggerType, boolean userManuallyTriggers) {
        this.application = application;
        this.appUpdater = appUpdater;
        this.checkUpdateCallback = checkUpdateCallback;
        this.dataRepository = dataRepository;
        this.preferences = preferences;
        this.listenerManager = listenerManager;
        this.autoDownloadManager = autoDownloadManager;
        this.triggerType = triggerType;
        this.userManuallyTriggers = userManuallyTriggers;
    }

    @Override
    public void run() {
        if (!checkNetworkAndBattery()) {
            return;
        }

        if (!checkBreakTime()) {
            AULog.w(AppUpdater.TAG, "CheckUpdateTask. Skipped break time. " + triggerType);
            return;
        }

        // A check already in progress does not drop this request. Setting againCheck makes the
        // running thread loop once more after its current pass.
        if (CheckUpdateThread.running) {
            CheckUpdateThread.againCheck = true;
            AULog.w(AppUpdater.TAG, "CheckUpdateTask. CheckUpdateThread running. " + triggerType);
            return;
        }

        AULog.i(AppUpdater.TAG, "CheckUpdateTask. start. " + triggerType);
        // Marked before the thread starts, so that a task run meanwhile asks for one more pass instead.
        CheckUpdateThread.running = true;
        new CheckUpdateThread(appUpdater, checkUpdateCallback, dataRepository, preferences, listenerManager, autoDownloadManager).start();
    }

    @SuppressLint("MissingPermission")
    private boolean checkNetworkAndBattery() {
        // 如果失效了则跳过
        if (appUpdater.isDisabled()) {
            AULog.w(AppUpdater.TAG, "CheckUpdateTask. App update disabled");
            return false;
        }

        /*
         * 判断网络是否可用
         */
        ConnectivityManager connectivityService = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and a missing active network both count as offline.
        NetworkInfo activeNetwork = connectivityService != null ? connectivityService.getActiveNetworkInfo() : null;
        boolean isConnected = activeNetwork != null && activeNetwork.isAvailable();
        if (!isConnected) {
            AULog.w(AppUpdater.TAG, "CheckUpdateTask. Network unavailable");
            UpdateNetworkChangedReceiver.setFailedBecauseNetwork(application);
            return false;
        }
        // Cleared on each successful network check, so the mark only reflects the most recent
        // attempt.
        UpdateNetworkChangedReceiver.cleanFailedBecauseNetwork(application);

        /*
         * 判断电量是否够用
         */
        if (!userManuallyTriggers) {
            // The battery rule applies only to automatic checks.
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver for the sticky battery broadcast returns its last value
            // without subscribing. When no value is known, the result is null and the battery
            // check is passed.
            Intent batteryStatusIntent = application.registerReceiver(null, intentFilter);
            if (batteryStatusIntent != null) {
                int status = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // A full battery counts as charging, so the lower 20 percent threshold applies to
                // it.
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
                int level = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatusIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Example: level 35 with scale 100 gives 35.0. That fails when not charging and
                // passes while charging. If both extras are missing, -1 * 100 / -1 gives 100, so
                // the check passes.
                float batteryPct = level * 100 / (float) scale;
                // Both limits are inclusive, so exactly 40 percent while not charging still blocks
                // the check.
                if ((isCharging && batteryPct <= 20) || (!isCharging && batteryPct <= 40)) {
                    AULog.w(AppUpdater.TAG, "CheckUpdateTask. Battery low." + " batteryPct: " + batteryPct + ", isCharging: " + isCharging);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 判断当前是不是休息时间
     */
    private boolean checkBreakTime() {
        if (userManuallyTriggers) {
            // 手动检查更新功能不应该考虑该条件
            return true;
        }
        // HourOfDayLimit.in turns this into an hour in the device's default time zone.
        long currentTimeMillis = System.currentTimeMillis();
        return !HourOfDayLimit.in(currentTimeMillis, DISABLED_HOUR_OF_DAY_LIMITS);
    }
}
