/*
 * Deletes cached update records whose package is no longer installed. It lists every record from
 * disk storage and checks each package name against the installed-package repository. The stale
 * records are then removed in one batch call. The number of records examined and the elapsed time
 * are logged at the end.
 */
package me.panpf.app.update;

import androidx.annotation.NonNull;

import java.util.LinkedList;
import java.util.List;

import me.panpf.app.packages.AppPackages;

public class UpdateCacheTrimTask implements Runnable {
    @NonNull
    private AppPackages appPackages;
    @NonNull
    private DiskRepository diskRepository;

    UpdateCacheTrimTask(@NonNull AppPackages appPackages, @NonNull DiskRepository diskRepository) {
        this.appPackages = appPackages;
        this.diskRepository = diskRepository;
    }

    @Override
    public void run() {
        long startTime = System.currentTimeMillis();

        List<AppUpdate> appUpdateList = diskRepository.listAll();
        if (appUpdateList != null && !appUpdateList.isEmpty()) {
            // The removal list is created only when the first stale record appears. When every
            // package is still installed, no list is allocated and the disk remove call is
            // skipped.
            List<AppUpdate> waitRemoveList = null;
            for (AppUpdate appUpdate : appUpdateList) {
                if (!appPackages.getRepository().isInstalled(appUpdate.getPackageName())) {
                    if (waitRemoveList == null) {
                        waitRemoveList = new LinkedList<>();
                    }
                    waitRemoveList.add(appUpdate);
                    AULog.w("AppUpdater", "TrimUpdateData. Uninstalled -> " + appUpdate.getPackageName());
                }
            }
            if (waitRemoveList != null) {
                diskRepository.remove(waitRemoveList);
            }
        }
        // The logged count covers all records examined, not just the removed ones; a null listing
        // counts as 0.
        int dataSize = appUpdateList != null ? appUpdateList.size() : 0;

        long time = System.currentTimeMillis() - startTime;
        AULog.d("AppUpdater", "TrimUpdateData. " + dataSize + " data. Finished in " + time + " ms");
    }
}
