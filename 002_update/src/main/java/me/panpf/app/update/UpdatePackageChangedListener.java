/*
 * Turns package install and uninstall events into update work. An install asks the AppUpdater for
 * a fresh update check tagged "AddApp". An uninstall queues a RemoveAppTask on the work handler,
 * so the repository, ignore and auto-download cleanup runs on that handler's thread rather than
 * the caller's.
 */
package me.panpf.app.update;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import me.panpf.app.packages.PackageCache;
import me.panpf.app.packages.PackageChangedListener;
import me.panpf.app.update.auto.AutoDownloadManager;
import me.panpf.app.update.ignore.IgnoreManager;

class UpdatePackageChangedListener implements PackageChangedListener {

    @NonNull
    private AppUpdater appUpdater;
    @NonNull
    private DataRepository dataRepository;
    @NonNull
    private Handler workHandler;
    @NonNull
    private ListenerManager listenerManager;
    @NonNull
    private IgnoreManager ignoreManager;
    @NonNull
    private AutoDownloadManager autoDownloadManager;

    UpdatePackageChangedListener(@NonNull AppUpdater appUpdater, @NonNull ListenerManager listenerManager, @NonNull DataRepository dataRepository, @NonNull IgnoreManager ignoreManager, @NonNull AutoDownloadManager autoDownloadManager, @NonNull Handler workHandler) {
        this.appUpdater = appUpdater;
        this.listenerManager = listenerManager;
        this.dataRepository = dataRepository;
        this.ignoreManager = ignoreManager;
        this.autoDownloadManager = autoDownloadManager;
        this.workHandler = workHandler;
    }

    @Override
    public void onPackageChanged(boolean added, @NonNull String packageName, @Nullable PackageCache packageCache) {
        // Only the added flag and the package name decide what happens here. A newly installed app
        // gets its update record from the check this posts, not from this listener.
        if (added) {
            appUpdater.postCheckUpdate("AddApp", false);
        } else {
            workHandler.post(new RemoveAppTask(listenerManager, dataRepository, ignoreManager, autoDownloadManager, packageName));
        }
    }
}
