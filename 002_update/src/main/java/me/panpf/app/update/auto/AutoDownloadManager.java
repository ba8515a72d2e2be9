/*
 * Keeps the packages opted into automatic update downloads in their own preferences file, one
 * boolean key per package name. A key is present only while its package is opted in. Construction
 * queues an AutoUpdateTrimTask to purge uninstalled packages. postStartAutoUpdate queues an
 * AutoUpdateStartTask, which reads these keys to choose which pending updates go to the callback,
 * and both tasks share the work handler.
 */
package me.panpf.app.update.auto;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Set;

import me.panpf.app.packages.AppPackages;
import me.panpf.app.update.AppUpdater;
import me.panpf.app.update.DataRepository;

public class AutoDownloadManager {
    private static final String PREFERENCES_NAME = "app_update_auto_download";

    @NonNull
    private SharedPreferences preferences;
    @NonNull
    private Handler workHandler;
    @NonNull
    private Application application;
    @NonNull
    private AppUpdater appUpdater;
    @NonNull
    private AutoUpdateCallback autoUpdateCallback;
    @NonNull
    private DataRepository repository;

    public AutoDownloadManager(@NonNull Application application, @NonNull AppUpdater appUpdater, @NonNull AppPackages appPackages, @NonNull AutoUpdateCallback autoUpdateCallback, @NonNull DataRepository repository, @NonNull Handler workHandler) {
        this.application = application;
        this.appUpdater = appUpdater;
        this.autoUpdateCallback = autoUpdateCallback;
        this.repository = repository;
        this.workHandler = workHandler;

        this.preferences = this.application.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

        workHandler.post(new AutoUpdateTrimTask(this, appPackages));
    }

    public void setAutoUpdate(@NonNull String packageName, boolean autoUpdate) {
        if (!TextUtils.isEmpty(packageName)) {
            // Turning auto-update off removes the key instead of storing false, so getPackageNames
            // and getKeySet list only packages that are opted in.
            if (autoUpdate) {
                preferences.edit().putBoolean(packageName, true).apply();
            } else {
                preferences.edit().remove(packageName).apply();
            }
        }
    }

    /**
     * The batch form collects every change in one editor and applies them once. Unlike the
     * single-name form, it does not skip empty names.
     */
    public void setAutoUpdate(@NonNull List<String> packageNames, boolean autoUpdate) {
        if (packageNames == null || packageNames.isEmpty()) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        for (String packageName : packageNames) {
            if (autoUpdate) {
                editor.putBoolean(packageName, true);
            } else {
                editor.remove(packageName);
            }
        }
        editor.apply();
    }

    /**
     * 检查是否设置为自动下载更新。
     *
     * @return true：设置为自动更新；false：未设置或设置为手动更新
     */
    public boolean isAutoUpdate(@NonNull String packageName) {
        // A set key still reads as false while the updater is disabled, and the stored choice is
        // kept for when it is enabled again.
        return !appUpdater.isDisabled() && !TextUtils.isEmpty(packageName) && preferences.getBoolean(packageName, false);
    }

    @Nullable
    public String[] getPackageNames() {
        Set<String> keySet = preferences.getAll().keySet();
        // Returns null rather than an empty array when no package is opted in. AutoUpdateStartTask
        // then queries nothing and calls no callback.
        return keySet != null && !keySet.isEmpty() ? keySet.toArray(new String[]{}) : null;
    }

    /**
     * 开始自动检测更新
     */
    public void postStartAutoUpdate() {
        if (appUpdater.isDisabled()) {
            return;
        }

        workHandler.post(new AutoUpdateStartTask(application, repository, this, autoUpdateCallback));
    }

    public Set<String> getKeySet() {
        return preferences.getAll().keySet();
    }
}
