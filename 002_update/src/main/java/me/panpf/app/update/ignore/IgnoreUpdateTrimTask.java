/*
 * Runs once on the work thread after IgnoreManager is built. It removes ignore entries for
 * packages that the AppPackages repository reports as not installed, logs each removal, and then
 * logs the entry count and the elapsed time.
 */
package me.panpf.app.update.ignore;

import androidx.annotation.NonNull;

import java.util.Set;

import me.panpf.app.packages.AppPackages;
import me.panpf.app.update.AULog;

class IgnoreUpdateTrimTask implements Runnable {
    @NonNull
    private IgnoreManager ignoreManager;
    @NonNull
    private AppPackages appPackages;

    IgnoreUpdateTrimTask(@NonNull IgnoreManager ignoreManager, @NonNull AppPackages appPackages) {
        this.ignoreManager = ignoreManager;
        this.appPackages = appPackages;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();

        // Delete data that is uninstalled
        Set<String> ignorePackageNameSet = ignoreManager.getPackageNameSet();
        // A null or empty set skips the loop, and the count below then logs 0.
        if (ignorePackageNameSet != null && !ignorePackageNameSet.isEmpty()) {
            for (String packageName : ignorePackageNameSet) {
                if (!appPackages.getRepository().isInstalled(packageName)) {
                    // Removal goes through cancelIgnore, so it uses the same apply() write as a
                    // user cancel but posts no listener callback.
                    ignoreManager.cancelIgnore(packageName);

                    AULog.w("AppUpdater", "TrimIgnoreData. Uninstalled -> " + packageName);
                }
            }
        }

        int size = ignorePackageNameSet != null ? ignorePackageNameSet.size() : 0;
        long time = System.currentTimeMillis() - start;
        AULog.d("AppUpdater", "TrimIgnoreData. " + size + " data. Finished in " + time + " ms");
    }
}
