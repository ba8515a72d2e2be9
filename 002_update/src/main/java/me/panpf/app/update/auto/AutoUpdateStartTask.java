/*
 * Decides whether now is a good time for automatic update downloads and, if so, hands the pending
 * updates of opted-in packages to the callback. The gates run in order: a usable network, not
 * mobile data, not metered Wi-Fi, then enough battery. The first gate that fails logs its reason
 * and ends the run without calling the callback.
 */
package me.panpf.app.update.auto;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;

import androidx.annotation.NonNull;

import java.util.List;

import me.panpf.app.update.AULog;
import me.panpf.app.update.AppUpdate;
import me.panpf.app.update.DataRepository;

public class AutoUpdateStartTask implements Runnable {

    @NonNull
    private AutoDownloadManager autoDownloadManager;
    @NonNull
    private Application application;
    @NonNull
    private DataRepository repository;
    @NonNull
    private AutoUpdateCallback autoUpdateCallback;

    AutoUpdateStartTask(@NonNull Application application, @NonNull DataRepository repository, @NonNull AutoDownloadManager autoDownloadManager, @NonNull AutoUpdateCallback autoUpdateCallback) {
        this.application = application;
        this.repository = repository;
        this.autoDownloadManager = autoDownloadManager;
        this.autoUpdateCallback = autoUpdateCallback;
    }

    @Override
    public void run() {
        ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        if (networkInfo == null || !networkInfo.isAvailable()) {
            AULog.w("AppUpdater", "doCheckAutoUpdate. Discontinue. Network unavailable");
            return;
        }
        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            // 手机移动网络不自动下载更新
            AULog.w("AppUpdater", "doCheckAutoUpdate. Discontinue. Mobile network");
            return;
        }
        // The metered check needs API 16, so on older devices any Wi-Fi connection passes. Network
        // types other than mobile and Wi-Fi are never checked for metering.
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && connectivityManager.isActiveNetworkMetered()) {
            // WIFI网络按流量计费的话终止本次下载
            AULog.w("AppUpdater", "doCheckAutoUpdate. Discontinue. Metered WIFI network");
            return;
        }

        // 未充电且电量不高于 60%，或充电中但电量不高于 40% 时停止本次下载
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky battery broadcast just returns the last
        // battery intent, without subscribing, so nothing has to be unregistered.
        Intent batteryStatus = application.registerReceiver(null, intentFilter);
        if (batteryStatus != null) {
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Scales the level to 0–100; for example, level 50 with scale 200 gives 25.0. If both
            // extras are missing, -1 * 100 / -1 gives 100, so the battery gate lets the run
            // through.
            float batteryPct = level * 100 / (float) scale;
            // && binds tighter than ||, so this reads as (charging and at most 40%) or (not
            // charging and at most 60%). For example, 50% passes only while the status is charging
            // or full.
            if (isCharging && batteryPct <= 40 || !isCharging && batteryPct <= 60) {
                AULog.w("AppUpdater", "doCheckAutoUpdate. Discontinue. Battery low. batteryPct: " + batteryPct + ", isCharging: " + isCharging);
                return;
            }
        }

        String[] packageNames = autoDownloadManager.getPackageNames();
        List<AppUpdate> autoUpdateDataList = packageNames != null ? repository.list(0, false, null, packageNames, -1) : null;
        // The callback is skipped when the query returns null or an empty list.
        if (autoUpdateDataList != null && autoUpdateDataList.size() > 0) {
            autoUpdateCallback.onDoAutoUpdate(autoUpdateDataList);
        }
    }
}
