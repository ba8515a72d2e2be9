/*
 * Drops auto-download opt-ins for packages that are no longer installed. It walks the manager's
 * preference keys, checks each against the installed-package repository and removes the stale
 * ones. The number of keys examined and the elapsed time are logged.
 */
package me.panpf.app.update.auto;

import androidx.annotation.NonNull;

import java.util.Set;

import me.panpf.app.packages.AppPackages;
import me.panpf.app.update.AULog;

class AutoUpdateTrimTask implements Runnable {

    @NonNull
    private AppPackages appPackages;
    @NonNull
    private AutoDownloadManager autoDownloadManager;

    AutoUpdateTrimTask(@NonNull AutoDownloadManager autoDownloadManager, @NonNull AppPackages appPackages) {
        this.autoDownloadManager = autoDownloadManager;
        this.appPackages = appPackages;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();

        Set<String> keySet = autoDownloadManager.getKeySet();
        if (keySet != null && !keySet.isEmpty()) {
            for (String packageName : keySet) {
                if (!appPackages.getRepository().isInstalled(packageName)) {
                    // Each stale package is removed with its own editor and apply call, not in one
                    // batched edit.
                    autoDownloadManager.setAutoUpdate(packageName, false);
                    AULog.w("AppUpdater", "AutoUpdateTrimTask. Uninstalled -> " + packageName);
                }
            }
        }

        // The logged count is the number of keys examined, including any just removed; a null set
        // counts as 0.
        int dataSize = keySet != null ? keySet.size() : 0;

        long time = System.currentTimeMillis() - startTime;
        AULog.d("AppUpdater", "AutoUpdateTrimTask. " + dataSize + " data. Finished in " + time + " ms");
    }
}
