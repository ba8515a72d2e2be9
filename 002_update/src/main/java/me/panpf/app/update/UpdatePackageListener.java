/*
 * Reacts to app installs and uninstalls for the update module. An install asks AppUpdater to post
 * a fresh update check tagged "AddApp". An uninstall passes the package name to a RemoveAppTask,
 * which also receives the listener manager, repository, ignore manager and auto-download manager
 * that this listener holds. The appUpdater field serves only the install path, and the other four
 * fields serve only the uninstall path.
 */
package me.panpf.app.update;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import me.panpf.app.packages.PackageCache;
import me.panpf.app.packages.PackageListener;
import me.panpf.app.update.auto.AutoDownloadManager;
import me.panpf.app.update.ignore.IgnoreManager;

class UpdatePackageListener implements PackageListener {

    @NonNull
    private AppUpdater appUpdater;
    @NonNull
    private ListenerManager listenerManager;
    @NonNull
    private UpdateRepository repository;
    @NonNull
    private IgnoreManager ignoreManager;
    @NonNull
    private AutoDownloadManager autoDownloadManager;
    @NonNull
    private Handler workHandler;

    UpdatePackageListener(@NonNull AppUpdater appUpdater, @NonNull ListenerManager listenerManager, @NonNull UpdateRepository repository,
                          @NonNull IgnoreManager ignoreManager, @NonNull AutoDownloadManager autoDownloadManager, @NonNull Handler workHandler) {
        this.appUpdater = appUpdater;
        this.listenerManager = listenerManager;
        this.repository = repository;
        this.ignoreManager = ignoreManager;
        this.autoDownloadManager = autoDownloadManager;
        this.workHandler = workHandler;
    }

    @Override
    public void onPackageChanged(boolean added, @NonNull String packageName, @Nullable PackageCache packageCache) {
        if (added) {
            appUpdater.postCheckUpdate("AddApp", false);
        } else {
            // Removal work is posted rather than run inline, so it runs on the thread behind
            // workHandler instead of the thread that delivered the package event.
            workHandler.post(new RemoveAppTask(listenerManager, repository, ignoreManager, autoDownloadManager, packageName));
        }
    }
}
